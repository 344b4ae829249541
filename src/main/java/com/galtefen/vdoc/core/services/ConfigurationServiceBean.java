package com.galtefen.vdoc.core.services;

/**
 * The application's configuration service.
 */
public class ConfigurationServiceBean {
	/**
	 * Time in milliseconds at which the configuration was last applied; it is applied when this
	 * class loads.
	 */
	public static long LAST_APPLYCONFIG_TIMESTAMP = System.currentTimeMillis();
}
