/*
 * Maps one row of table branch_setting: for a tenant and a branch domain it holds the host,
 * database name, user and password of one data source, and dbType tells which data source of that
 * tenant the row describes. The @Table, @Id and @Column annotations tie each field to its column,
 * and @ApiModelProperty only documents the fields for Swagger. The class has no logic, just one
 * getter and one setter per field.
 */
package com.zalbera.springcloud.commonapi.base.entity;

import com.zalbera.springcloud.commonapi.base.BaseEntity;

import io.swagger.annotations.ApiModelProperty;

import javax.persistence.Column;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * 租户分支数据源配置（表 branch_setting）
 */
@Table(name = "branch_setting")
public class BranchSettingInfo extends BaseEntity {

	private static final long serialVersionUID = 1L;

	/**
	 * No generation strategy is declared, so the key must already be set when a row is inserted.
	 */
	@Id
	@Column(name = "id")
	private String id;
	/**
	 * One tenant can own several rows, one for each data source index in dbType.
	 */
	@ApiModelProperty("租户ID")
	@Column(name = "tenant_id")
	private String tenantId;
	@ApiModelProperty("分支域名")
	@Column(name = "branch_domain")
	private String branchDomain;
	/**
	 * Stored as text, not as a number; the description names "1" as the valid state.
	 */
	@ApiModelProperty("状态：1 有效")
	@Column(name = "status")
	private String status;
	@ApiModelProperty("数据库用户（租户编码）")
	@Column(name = "db_user")
	private String dbUser;
	@ApiModelProperty("数据库密码")
	@Column(name = "db_pwd")
	private String dbPwd;
	@ApiModelProperty("数据库地址")
	@Column(name = "db_ip")
	private String dbIp;
	@ApiModelProperty("数据库名")
	@Column(name = "db_name")
	private String dbName;
	/**
	 * Index of the data source within the tenant: 0 writes, 1.. reads.
	 */
	@ApiModelProperty("数据源序号：0 主库，1.. 从库")
	@Column(name = "db_type")
	private Integer dbType;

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

	public String getBranchDomain() {
		return branchDomain;
	}

	public void setBranchDomain(String branchDomain) {
		this.branchDomain = branchDomain;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getDbUser() {
		return dbUser;
	}

	public void setDbUser(String dbUser) {
		this.dbUser = dbUser;
	}

	public String getDbPwd() {
		return dbPwd;
	}

	public void setDbPwd(String dbPwd) {
		this.dbPwd = dbPwd;
	}

	public String getDbIp() {
		return dbIp;
	}

	public void setDbIp(String dbIp) {
		this.dbIp = dbIp;
	}

	public String getDbName() {
		return dbName;
	}

	public void setDbName(String dbName) {
		this.dbName = dbName;
	}

	public Integer getDbType() {
		return dbType;
	}

	public void setDbType(Integer dbType) {
		this.dbType = dbType;
	}
}
