/*
 * Subtype of CommonException; its constructor passes the error code and message straight through.
 */
package com.zalbera.springcloud.commonapi.exception;

public class OpenApiException extends CommonException {

	/**
	 * 序列化ID
	 */
	private static final long serialVersionUID = -8513737015621006978L;

	public OpenApiException(String errCode, String errMsg) {
		super(errCode, errMsg);
	}
}
