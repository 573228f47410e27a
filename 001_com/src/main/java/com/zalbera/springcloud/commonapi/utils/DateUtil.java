package com.zalbera.springcloud.commonapi.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.commons.lang.StringUtils;

/**
 * Date formatting and parsing.
 */
public class DateUtil {

	/**
	 * The text forms formdate accepts, longest first.
	 */
	private static final String[] PATTERNS = {"yyyy-MM-dd HH:mm:ss.SSS", "yyyy-MM-dd'T'HH:mm:ss", "yyyy-MM-dd HH:mm:ss",
			"yyyy/MM/dd HH:mm:ss", "yyyy-MM-dd HH:mm", "yyyy-MM-dd", "yyyy/MM/dd", "yyyyMMdd"};

	public static String format(Date date, String pattern) {
		return null == date ? null : new SimpleDateFormat(pattern).format(date);
	}

	/**
	 * Parses the whole text in one of PATTERNS; null when none fits.
	 */
	public static Date formdate(String text) {
		if (StringUtils.isBlank(text)) {
			return null;
		}
		for (String pattern : PATTERNS) {
			if (pattern.replace("'", "").length() == text.trim().length()) {
				SimpleDateFormat format = new SimpleDateFormat(pattern);
				format.setLenient(false);
				try {
					return format.parse(text.trim());
				} catch (ParseException e) {
					// try the next form
				}
			}
		}
		return null;
	}
}
