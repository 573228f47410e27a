/*
 * Entity of example_doc with a key, an owner id and a creation time that the table's default
 * fills. ownerTenant is not a column of this table. It is transient and marked to be taken from
 * branch_setting.tenant_id of the row whose id equals this row's owner_id.
 */
package com.zalbera.springcloud.example;

import com.zalbera.springcloud.commonapi.query.ForeignField;

import java.io.Serializable;
import java.util.Date;

import javax.persistence.Id;
import javax.persistence.Table;
import javax.persistence.Transient;

/**
 * A caller's entity with a Date column and a @ForeignField (its owner's tenant).
 */
@Table(name = "example_doc")
public class ExampleDoc implements Serializable {

	private static final long serialVersionUID = 1L;

	@Id
	private String id;
	private String ownerId;
	private Date created;
	@Transient
	@ForeignField(tableName = "branch_setting", conFieldL = "owner_id", conFieldR = "id", name = "tenant_id")
	private String ownerTenant;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getOwnerId() {
		return ownerId;
	}

	public void setOwnerId(String ownerId) {
		this.ownerId = ownerId;
	}

	public Date getCreated() {
		return created;
	}

	public void setCreated(Date created) {
		this.created = created;
	}

	public String getOwnerTenant() {
		return ownerTenant;
	}

	public void setOwnerTenant(String ownerTenant) {
		this.ownerTenant = ownerTenant;
	}
}
