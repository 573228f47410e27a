/*
 * Reads a request cookie by name, and writes a cookie that covers the whole site.
 */
package com.zalbera.springcloud.commonapi.utils;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Cookie reading and writing.
 */
public class CookieUtil {

	public static String getCookieValue(HttpServletRequest request, String name) {
		Cookie[] cookies = request.getCookies();
		if (null != cookies) {
			for (Cookie cookie : cookies) {
				// The first cookie with a matching name wins. The name must not be null, and a
				// request with no cookies gives null.
				if (name.equals(cookie.getName())) {
					return cookie.getValue();
				}
			}
		}
		return null;
	}

	/**
	 * A negative maxAge keeps the cookie for the browser session.
	 */
	public static void setCookie(HttpServletResponse response, String name, String value, int maxAge) {
		Cookie cookie = new Cookie(name, value);
		// Path / sends the cookie back for every path of the host, which is why the service's
		// Set-Cookie headers end in "; Path=/".
		cookie.setPath("/");
		cookie.setMaxAge(maxAge);
		response.addCookie(cookie);
	}
}
