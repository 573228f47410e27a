/*
 * Plain JPA-annotated bean mapped to the user_login_info table, exposing only the user's id key
 * and the id of the user's organisation.
 */
package com.zalbera.springcloud.microservice.user.entity;

import java.io.Serializable;

import javax.persistence.Id;
import javax.persistence.Table;

/**
 * Another service's user, as CommonUtils.setTenantIdBranchCode reads it (a caller's class).
 */
@Table(name = "user_login_info")
public class UserLoginInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	@Id
	private String id;
	/**
	 * Refers to the organisation by id only; no organisation object is loaded here.
	 */
	private String orgId;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getOrgId() {
		return orgId;
	}

	public void setOrgId(String orgId) {
		this.orgId = orgId;
	}
}
