package com.galtefen.vdp.utils;

/**
 * String helpers.
 */
public class StringUtils {

	/**
	 * @return true when the text is null or ""
	 */
	public static boolean isEmpty(String str) {
		return str == null || str.length() == 0;
	}

	/**
	 * @return true when the text holds at least one character
	 */
	public static boolean isNotEmpty(String str) {
		return !isEmpty(str);
	}
}
