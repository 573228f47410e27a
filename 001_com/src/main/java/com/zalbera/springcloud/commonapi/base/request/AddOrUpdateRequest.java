/*
 * Request body that pairs an entity of type T with an optional QueryTree filter, as taken by the
 * common updateByQueryTree endpoint.
 */
package com.zalbera.springcloud.commonapi.base.request;

import com.zalbera.springcloud.commonapi.query.QueryTree;

import io.swagger.annotations.ApiModelProperty;

/**
 * 新增或修改时的请求对象
 */
public class AddOrUpdateRequest<T> extends Request {

	private static final long serialVersionUID = -1326581759084344178L;

	@ApiModelProperty(value = "新增或修改实体对象", required = true)
	private T entity;
	/**
	 * May be left null; only entity is marked required in the API documentation.
	 */
	@ApiModelProperty(value = "过滤条件")
	private QueryTree queryTree;

	
	public QueryTree getQueryTree() {
		return queryTree;
	}

	public void setQueryTree(QueryTree queryTree) {
		this.queryTree = queryTree;
	}

	public T getEntity() {
		return entity;
	}

	public void setEntity(T entity) {
		this.entity = entity;
	}
}
