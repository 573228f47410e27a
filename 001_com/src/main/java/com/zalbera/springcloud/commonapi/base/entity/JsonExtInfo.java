/*
 * Adds a JSON extension column, extinfo, to an entity so that free-form key-value data can be
 * stored beside its mapped fields.
 */
package com.zalbera.springcloud.commonapi.base.entity;

import com.alibaba.fastjson.JSONObject;
import com.zalbera.springcloud.commonapi.base.BaseEntity;

import io.swagger.annotations.ApiModelProperty;

import javax.persistence.Column;

/**
 * 支持json扩展的entity
 */
public class JsonExtInfo extends BaseEntity {

	private static final long serialVersionUID = -8272940645192528408L;
	
	@Column(name = "extinfo")
	@ApiModelProperty("扩展信息")
	private JSONObject extInfo;

	public JSONObject getExtInfo() {
		return extInfo;
	}

	public void setExtInfo(JSONObject extInfo) {
		this.extInfo = extInfo;
	}
	
	/**
	 * Reads without creating the map, so an entity with no extension data returns null for any
	 * key.
	 */
	public Object get(Object key) {
        return (null == this.extInfo ? null : this.extInfo.get(key));
    }
	
	/**
	 * Creates the JSON object on first write and returns the key's previous value, or null.
	 */
	public Object put(String key, Object value) {
        if (null == this.extInfo) {
        	this.extInfo = new JSONObject();
        }
        return this.extInfo.put(key, value);
    }
}
