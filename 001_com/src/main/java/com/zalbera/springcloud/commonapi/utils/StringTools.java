package com.zalbera.springcloud.commonapi.utils;

import org.apache.commons.lang.StringUtils;

/**
 * String helpers.
 */
public class StringTools {

	public static boolean isEmail(String email) {
		return StringUtils.isNotBlank(email) && RegExpUtils.validateStrRegular(email, RegExpUtils.EMAIL);
	}

	/**
	 * Masks the local part but its first and last character, e.g. "alice@example.com" gives
	 * "a***e@example.com"; a local part of one or two characters keeps its first one.
	 */
	public static String getStarEmail(String email) {
		int at = null == email ? -1 : email.indexOf('@');
		if (at <= 0) {
			return email;
		}
		String name = email.substring(0, at);
		String star = name.length() <= 2 ? name.charAt(0) + "***"
				: name.charAt(0) + "***" + name.charAt(name.length() - 1);
		return star + email.substring(at);
	}
}
