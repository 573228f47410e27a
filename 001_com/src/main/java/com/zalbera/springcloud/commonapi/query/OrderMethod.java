/*
 * Sort parameter of a query: a field name plus a direction from the Method enum. Jackson builds
 * the enum through the case-insensitive factory of, so JSON "desc" and "DESC" bind alike.
 */
package com.zalbera.springcloud.commonapi.query;

import com.fasterxml.jackson.annotation.JsonCreator;

import io.swagger.annotations.ApiModelProperty;

import java.io.Serializable;

/**
 * 排序参数
 */
public class OrderMethod implements Serializable {

	private static final long serialVersionUID = 1L;

	public enum Method {
		ASC, DESC, DESC_NULLS_LAST;

		/**
		 * Binds "asc" as well as "ASC", as the QueryTree example writes it.
		 */
		@JsonCreator
		public static Method of(String name) {
			// A null name gives no direction. An unknown name such as "up" makes valueOf throw
			// IllegalArgumentException, and "desc_nulls_last" becomes DESC_NULLS_LAST.
			return null == name ? null : valueOf(name.toUpperCase());
		}
	}

	@ApiModelProperty("排序字段")
	private String field;
	@ApiModelProperty("排序方式")
	private Method method;

	public OrderMethod() {
	}

	public OrderMethod(String field, Method method) {
		this.field = field;
		this.method = method;
	}

	public String getField() {
		return field;
	}

	public void setField(String field) {
		this.field = field;
	}

	public Method getMethod() {
		return method;
	}

	public void setMethod(Method method) {
		this.method = method;
	}
}
