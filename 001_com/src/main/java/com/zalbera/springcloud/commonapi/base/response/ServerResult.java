/*
 * Status block of a response, made of a result code, a message for the caller and an internal
 * message. ValidatorUtil counts a result code of "200" as success, and JSON error replies carry
 * codes such as XXX00010000 in this block under serverResult.
 */
package com.zalbera.springcloud.commonapi.base.response;

import io.swagger.annotations.ApiModelProperty;

import java.io.Serializable;

/**
 * 返回状态信息
 */
public class ServerResult implements Serializable {

	private static final long serialVersionUID = 1L;

	@ApiModelProperty("返回码")
	private String resultCode;
	@ApiModelProperty("返回信息")
	private String resultMessage;
	@ApiModelProperty("内部信息")
	private String internalMessage;

	public String getResultCode() {
		return resultCode;
	}

	public void setResultCode(String resultCode) {
		this.resultCode = resultCode;
	}

	public String getResultMessage() {
		return resultMessage;
	}

	public void setResultMessage(String resultMessage) {
		this.resultMessage = resultMessage;
	}

	public String getInternalMessage() {
		return internalMessage;
	}

	public void setInternalMessage(String internalMessage) {
		this.internalMessage = internalMessage;
	}
}
