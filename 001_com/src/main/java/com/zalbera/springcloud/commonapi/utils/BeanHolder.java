/*
 * Spring calls setApplicationContext when it creates this component, and the context is kept in a
 * static field so that code which is not a bean can look beans up. Before that call, every lookup
 * gives null.
 */
package com.zalbera.springcloud.commonapi.utils;

import java.util.Map;

import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.stereotype.Component;

/**
 * Holds the ApplicationContext for static lookups; each lookup gives null when the bean is absent.
 */
@Component
public class BeanHolder implements ApplicationContextAware {

	/**
	 * Static, so it is shared by all instances; the last context set wins.
	 */
	private static ApplicationContext context;

	@Override
	public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
		context = applicationContext;
	}

	public static <T> T getBean(Class<T> clazz) {
		try {
			return null == context ? null : context.getBean(clazz);
		} catch (BeansException e) {
			// A missing or ambiguous bean gives null instead of an exception.
			return null;
		}
	}

	public static Object getBean(String name) {
		try {
			return null == context ? null : context.getBean(name);
		} catch (BeansException e) {
			return null;
		}
	}

	public static <T> Map<String, T> getBeans(Class<T> clazz) {
		// Unlike the getBean forms, exceptions are not caught here; a type with no beans gives an
		// empty map.
		return null == context ? null : context.getBeansOfType(clazz);
	}
}
