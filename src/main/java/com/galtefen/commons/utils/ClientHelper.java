package com.galtefen.commons.utils;

import java.util.Locale;

/**
 * Reads the browser and its version from a User-Agent header.
 */
public class ClientHelper {
	/**
	 * Browser name, the token that identifies it and the token its version follows, in the order
	 * they are tried: the first browser whose token the User-Agent holds, case ignored, is taken.
	 */
	private static final String[][] BROWSERS = { { "msie", "msie ", "msie " }, { "modernie", "trident/", "rv:" },
			{ "edge", "edge/", "edge/" }, { "edge", "edg/", "edg/" }, { "chrome", "chrome/", "chrome/" },
			{ "firefox", "firefox/", "firefox/" }, { "safari", "safari/", "version/" }, { "gecko", "gecko/", "rv:" } };

	// The User-Agent is lower-cased without the default locale's rules, which turn "MSIE" into
	// "ms\u0131e" under a Turkish locale
	private static String lowerCase(String userAgent) {
		return userAgent.toLowerCase(Locale.ROOT);
	}

	private static String[] find(String agent) {
		for (int idx = 0; idx < BROWSERS.length; idx++) {
			if (agent.contains(BROWSERS[idx][1]))
				return BROWSERS[idx];
		}
		return null;
	}

	/**
	 * @return msie, modernie, edge, chrome, firefox, safari, gecko or unknown
	 */
	public static String getBrowser(String userAgent) {
		String[] browser = find(lowerCase(userAgent));
		return browser == null ? "unknown" : browser[0];
	}

	/**
	 * @return the version written after the browser's own token, up to a space, ";" or ")"; ""
	 *         when there is none
	 */
	public static String getBrowserVersion(String userAgent) {
		String agent = lowerCase(userAgent);
		String[] browser = find(agent);
		int start = browser == null ? -1 : agent.indexOf(browser[2]);
		if (start < 0)
			return "";
		start += browser[2].length();
		int end = start;
		while (end < userAgent.length() && " ;)".indexOf(userAgent.charAt(end)) < 0)
			end++;
		return userAgent.substring(start, end);
	}
}
