package com.zalbera.springcloud.commonapi.utils;

import com.zalbera.springcloud.commonapi.constant.ISystemConstants;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;
import org.springframework.web.context.request.RequestAttributes;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

/**
 * Access to the current request.
 */
public class SessionUtil {

	/**
	 * The request bound to this thread, or null outside a request.
	 */
	public static HttpServletRequest getHttpServletRequest() {
		RequestAttributes attributes = RequestContextHolder.getRequestAttributes();
		return attributes instanceof ServletRequestAttributes ? ((ServletRequestAttributes) attributes).getRequest() : null;
	}

	public static String getRequestHeader(String name) {
		HttpServletRequest request = getHttpServletRequest();
		return null == request ? null : request.getHeader(name);
	}

	/**
	 * The tenant of the current call: header Tenant-Id, else the thread's Tenant-Id value.
	 */
	public static String getBranchCode() {
		String tenantId = getRequestHeader(ISystemConstants.HTTP_HEAD_TENANT_ID);
		if (StringUtils.isNotBlank(tenantId)) {
			return tenantId;
		}
		Object value = ThreadLocalHelper.getValue(ISystemConstants.HTTP_HEAD_TENANT_ID);
		return null == value ? null : value.toString();
	}
}
