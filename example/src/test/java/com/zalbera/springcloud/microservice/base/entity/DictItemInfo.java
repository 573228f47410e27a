/*
 * Plain JPA-annotated bean mapped to the dict_item table. It holds a dictionary item's value,
 * name, language and owning type id, with one getter and setter per field and no logic of its own.
 */
package com.zalbera.springcloud.microservice.base.entity;

import java.io.Serializable;

import javax.persistence.Id;
import javax.persistence.Table;

/**
 * Another service's dictionary item, the provider class of CacheFillingUtils' dictionary types (a
 * caller's class).
 */
@Table(name = "dict_item")
public class DictItemInfo implements Serializable {

	/**
	 * Fixed value, so instances serialized before a compatible change to the class can still be
	 * read back.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Marks id as the row key; the other fields carry no column annotations.
	 */
	@Id
	private String id;
	private String dictValue;
	/**
	 * Holds the owning dictionary type's id as a plain string, not an object reference.
	 */
	private String dictTypeId;
	private String lang;
	private String dictName;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getDictValue() {
		return dictValue;
	}

	public void setDictValue(String dictValue) {
		this.dictValue = dictValue;
	}

	public String getDictTypeId() {
		return dictTypeId;
	}

	public void setDictTypeId(String dictTypeId) {
		this.dictTypeId = dictTypeId;
	}

	public String getLang() {
		return lang;
	}

	public void setLang(String lang) {
		this.lang = lang;
	}

	public String getDictName() {
		return dictName;
	}

	public void setDictName(String dictName) {
		this.dictName = dictName;
	}
}
