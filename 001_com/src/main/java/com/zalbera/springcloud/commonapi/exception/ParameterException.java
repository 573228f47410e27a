/*
 * CommonException for bad input; ValidatorUtil throws it with code 10000 when validation fails.
 */
package com.zalbera.springcloud.commonapi.exception;

/**
 * 参数异常
 */
public class ParameterException extends CommonException {

	private static final long serialVersionUID = 1L;

	public ParameterException(String code, String message) {
		super(code, message);
	}
}
