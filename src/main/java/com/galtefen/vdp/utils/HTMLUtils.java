package com.galtefen.vdp.utils;

/**
 * Helpers for text written into HTML pages.
 */
public class HTMLUtils {

	/**
	 * The text made safe inside a quoted JavaScript string: backslash, both quotes, carriage
	 * return and line feed are escaped. null gives "".
	 */
	public static String getJSString(String str) {
		if (str == null)
			return "";
		StringBuffer ret = new StringBuffer();
		for (int idx = 0; idx < str.length(); idx++) {
			char c = str.charAt(idx);
			switch (c) {
			case '\\':
			case '\'':
			case '"':
				ret.append('\\').append(c);
				break;
			case '\r':
				ret.append("\\r");
				break;
			case '\n':
				ret.append("\\n");
				break;
			default:
				ret.append(c);
			}
		}
		return ret.toString();
	}
}
