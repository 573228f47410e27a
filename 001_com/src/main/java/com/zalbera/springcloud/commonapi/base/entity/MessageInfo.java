/*
 * Holds one message: its time, tenant, branch, organisation and user, plus a type and content. The
 * only constraint is @NotBlank on msgType. Bean Validation, as ValidatorUtil.parameterValidate
 * runs it, therefore rejects a message whose type is null, empty or only whitespace, throwing
 * ParameterException with code 10000. Every other field may stay unset.
 */
package com.zalbera.springcloud.commonapi.base.entity;

import com.zalbera.springcloud.commonapi.base.BaseEntity;

import io.swagger.annotations.ApiModelProperty;

import org.hibernate.validator.constraints.NotBlank;

/**
 * 消息：由 MessageService 发送
 */
public class MessageInfo extends BaseEntity {

	private static final long serialVersionUID = 1L;

	@ApiModelProperty("消息ID")
	private String id;
	/**
	 * A primitive long, so an unset time reads as 0 rather than null.
	 */
	@ApiModelProperty("消息时间")
	private long msgTime;
	@ApiModelProperty("租户ID")
	private String tenantId;
	@ApiModelProperty("分支编码")
	private String branchCode;
	@ApiModelProperty("机构ID")
	private String orgId;
	@ApiModelProperty("用户ID")
	private String userId;
	/**
	 * An IMsgType code.
	 */
	@NotBlank(message = "msgType is empty!")
	@ApiModelProperty("消息类型")
	private String msgType;
	@ApiModelProperty("消息内容")
	private String content;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public long getMsgTime() {
		return msgTime;
	}

	public void setMsgTime(long msgTime) {
		this.msgTime = msgTime;
	}

	public String getTenantId() {
		return tenantId;
	}

	public void setTenantId(String tenantId) {
		this.tenantId = tenantId;
	}

	public String getBranchCode() {
		return branchCode;
	}

	public void setBranchCode(String branchCode) {
		this.branchCode = branchCode;
	}

	public String getOrgId() {
		return orgId;
	}

	public void setOrgId(String orgId) {
		this.orgId = orgId;
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getMsgType() {
		return msgType;
	}

	public void setMsgType(String msgType) {
		this.msgType = msgType;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}
}
