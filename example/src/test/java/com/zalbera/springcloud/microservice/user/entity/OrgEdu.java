/*
 * Plain JPA-annotated bean mapped to the org_edu table. It carries an organisation's tenant, sync
 * code and parent link through one getter and setter per field, with no logic.
 */
package com.zalbera.springcloud.microservice.user.entity;

import java.io.Serializable;

import javax.persistence.Id;
import javax.persistence.Table;

/**
 * Another service's organisation, as CommonUtils.setTenantIdBranchCode reads it (a caller's class).
 */
@Table(name = "org_edu")
public class OrgEdu implements Serializable {

	private static final long serialVersionUID = 1L;

	@Id
	private String id;
	private String tenantId;
	private String synCode;
	/**
	 * Holds the parent organisation's id as a string; the hierarchy is kept as id links, and this
	 * bean loads nothing itself.
	 */
	private String parentOrgId;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getTenantId() {
		return tenantId;
	}

	public void setTenantId(String tenantId) {
		this.tenantId = tenantId;
	}

	public String getSynCode() {
		return synCode;
	}

	public void setSynCode(String synCode) {
		this.synCode = synCode;
	}

	public String getParentOrgId() {
		return parentOrgId;
	}

	public void setParentOrgId(String parentOrgId) {
		this.parentOrgId = parentOrgId;
	}
}
