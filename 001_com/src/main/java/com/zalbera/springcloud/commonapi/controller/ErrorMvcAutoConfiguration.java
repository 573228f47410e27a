/*
 * Registers a replacement error-attributes bean, ordered before Spring Boot's web MVC
 * auto-configuration and active only in web applications that have the servlet and
 * DispatcherServlet classes on the classpath. When the request attribute "response" holds a
 * Response, the error body is reduced to that Response's serverResult and the recorded servlet
 * error status is rewritten to 200. Otherwise the default attributes are returned unchanged.
 */
package com.zalbera.springcloud.commonapi.controller;

import com.zalbera.springcloud.commonapi.base.response.Response;
import com.zalbera.springcloud.commonapi.base.response.ServerResult;

import java.util.Map;

import javax.servlet.Servlet;

import org.springframework.boot.autoconfigure.AutoConfigureBefore;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.autoconfigure.condition.ConditionalOnWebApplication;
import org.springframework.boot.autoconfigure.web.DefaultErrorAttributes;
import org.springframework.boot.autoconfigure.web.WebMvcAutoConfiguration;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.web.context.request.RequestAttributes;
import org.springframework.web.context.request.ServletRequestAttributes;
import org.springframework.web.servlet.DispatcherServlet;

/**
 * Error mvc auto configuration.
 */
@Configuration
@ConditionalOnWebApplication
@ConditionalOnClass({ Servlet.class, DispatcherServlet.class })
@AutoConfigureBefore(WebMvcAutoConfiguration.class)
public class ErrorMvcAutoConfiguration {

    @Bean
    public CustomErrorAttributes errorAttributes() {
        // Extends DefaultErrorAttributes, so every default attribute is still computed before the
        // override filters it.
        return new CustomErrorAttributes();
    }
    /**
     * 默认返回结果中，只包含response的serverResult数据
     */
    public static class CustomErrorAttributes extends DefaultErrorAttributes {

        @Override
        public Map<String, Object> getErrorAttributes(RequestAttributes requestAttributes, boolean includeStackTrace) {
            Map<String, Object> errorAttributes = super.getErrorAttributes(requestAttributes, includeStackTrace);
            Object response = requestAttributes.getAttribute("response", RequestAttributes.SCOPE_REQUEST);
            if (null != response && response instanceof Response) {
                // Drops the default entries, such as status and message, so the body holds only
                // serverResult.
                errorAttributes.clear();
                ServerResult serverResult = ((Response) response).getServerResult();
                // If the Response has no ServerResult the map stays empty, yet the status is still
                // rewritten to 200.
                if (null != serverResult) {
                    errorAttributes.put("serverResult", serverResult);
                }
                // The status attribute can only be rewritten when the attributes wrap a servlet
                // request.
                if (requestAttributes instanceof ServletRequestAttributes) {
                	((ServletRequestAttributes) requestAttributes).getRequest().setAttribute("javax.servlet.error.status_code", 200);
                }
            }
            return errorAttributes;
        }
    }
}
