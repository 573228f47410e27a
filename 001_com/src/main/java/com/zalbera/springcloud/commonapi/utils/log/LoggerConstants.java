/*
 * Shared codes for log records: a success or error result flag, request and response record types,
 * and the source type for controller, service or custom logs.
 */
package com.zalbera.springcloud.commonapi.utils.log;

public interface LoggerConstants {
	
	public static final int HTTP_SUCCESS = 0;
	public static final int HTTP_ERROR = 1;

	public static final String HTTP_REQUEST_TYPE="1-受理请求";
	public static final String HTTP_RESPONSE_TYPE="2-响应请求";
	
	public static final String CONTROLL_LOG_TYPE="1";//controller层 日志
	public static final String SERVICE_LOG_TYPE="2"; //service层 日志
	public static final String CUSTOM_LOG_TYPE="3";  //自定义 日志
	
}
