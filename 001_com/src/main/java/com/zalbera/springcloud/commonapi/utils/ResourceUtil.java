package com.zalbera.springcloud.commonapi.utils;

import org.apache.commons.lang.StringUtils;

/**
 * The locale of the current thread (set per request by LanguageInterceptor).
 */
public class ResourceUtil {

	public static final String DEFAULT_LOCALE = "zh_CN";

	private static final ThreadLocal<String> LOCALE = new ThreadLocal<String>();

	public static void setLocale(String locale) {
		LOCALE.set(locale);
	}

	public static String getLocale() {
		String locale = LOCALE.get();
		return StringUtils.isBlank(locale) ? DEFAULT_LOCALE : locale;
	}

	public static void clearLocale() {
		LOCALE.remove();
	}

	/**
	 * The locale and one separator, the prefix of dictionary cache keys.
	 */
	public static String getLocaleKey() {
		return getLocale() + "_";
	}
}
