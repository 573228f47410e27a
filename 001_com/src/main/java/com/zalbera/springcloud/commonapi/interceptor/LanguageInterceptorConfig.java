/*
 * Spring MVC configuration that registers one LanguageInterceptor without path patterns, so it
 * applies to every handler. Through it, a request's X-Client-Language header becomes that
 * request's locale.
 */
package com.zalbera.springcloud.commonapi.interceptor;

import org.springframework.context.annotation.Configuration;
import org.springframework.web.servlet.config.annotation.InterceptorRegistry;
import org.springframework.web.servlet.config.annotation.WebMvcConfigurerAdapter;

/**
 * Registers LanguageInterceptor for every request of the service.
 */
@Configuration
public class LanguageInterceptorConfig extends WebMvcConfigurerAdapter {

	@Override
	public void addInterceptors(InterceptorRegistry registry) {
		registry.addInterceptor(new LanguageInterceptor());
	}
}
