/*
 * Spring MVC interceptor that sets a locale in ResourceUtil for each request before the handler
 * runs. The locale comes from the X-Client-Language header, and it is cleared again in postHandle.
 */
package com.zalbera.springcloud.commonapi.interceptor;

import com.zalbera.springcloud.commonapi.utils.ResourceUtil;
import com.zalbera.springcloud.commonapi.utils.SessionUtil;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.web.servlet.HandlerInterceptor;
import org.springframework.web.servlet.ModelAndView;

public class LanguageInterceptor implements HandlerInterceptor {

	@Override
	public boolean preHandle(HttpServletRequest httpServletRequest, HttpServletResponse httpServletResponse, Object o) throws Exception {
        String lang = SessionUtil.getRequestHeader("X-Client-Language");
		ResourceUtil.setLocale(lang);
		// Always returns true, so the header never blocks a request.
		return true;
	}

	@Override
	public void postHandle(HttpServletRequest httpServletRequest, HttpServletResponse httpServletResponse, Object o, ModelAndView modelAndView) throws Exception {
		// Reverses the setLocale from preHandle. Spring calls postHandle only when the handler
		// returns without throwing.
		ResourceUtil.clearLocale();
		
	}

	@Override
	public void afterCompletion(HttpServletRequest httpServletRequest, HttpServletResponse httpServletResponse, Object o, Exception e) throws Exception {

	}
}
