/*
 * Unchecked exception that carries an error code beside its message; the code is fixed when the
 * exception is built.
 */
package com.zalbera.springcloud.commonapi.exception;

/**
 * 通用异常：带错误码
 */
public class CommonException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	private final String code;

	public CommonException(String code, String message) {
		super(message);
		this.code = code;
	}

	public String getCode() {
		return code;
	}
}
