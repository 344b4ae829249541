package com.galtefen.commons.utils;

import java.util.regex.Pattern;

/**
 * Number helpers.
 */
public class NumberUtils {
	// A plain decimal number with no leading zero, which JavaScript reads as written: 800, 12.5, -3
	private static final Pattern NUMBER = Pattern.compile("-?(0|[1-9][0-9]*)(\\.[0-9]+)?");

	/**
	 * @return true when the text is a plain decimal number, false for null, "", "100%" or "800px"
	 */
	public static boolean isNumber(String str) {
		return str != null && NUMBER.matcher(str).matches();
	}
}
