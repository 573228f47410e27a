/*
 * Wraps each API result in one shape: a single responseEntity, a paged list in pageInfo, and a
 * serverResult status. Constructors that take no explicit code default the status to success
 * through the lazy getter. The code-taking constructors set the status directly.
 */
package com.zalbera.springcloud.commonapi.base.response;

import com.github.pagehelper.Page;
import com.github.pagehelper.PageInfo;

import io.swagger.annotations.ApiModelProperty;

import java.io.Serializable;
import java.util.List;

/**
 * 接口返回结果
 */
public class Response<T> implements Serializable {

	private static final long serialVersionUID = 6766428592214605847L;

	@ApiModelProperty("返回实体对象")
	private T responseEntity;
	@ApiModelProperty("返回分页结果集")
	private PageInfo<T> pageInfo;
	@ApiModelProperty("返回状态信息")
	private ServerResult serverResult;

	public Response() {
		this.serverResult = getServerResult();
	}
	public Response(T responseEntity) {
		this.responseEntity = responseEntity;
		this.serverResult = getServerResult();
	}
	/**
	 * A PageHelper Page keeps its own paging totals, while any other list is wrapped as one page
	 * whose total is its size; for example, three items give a total of 3, and null gives a total
	 * of 0.
	 */
	public Response(List<T> list) {
		if (list instanceof Page<?>) {
			this.pageInfo = new PageInfo<T>(list);
		} else {
			this.pageInfo = new PageInfo<T>();
			this.pageInfo.setList(list);
			this.pageInfo.setTotal(null == list ? 0 : list.size());
		}
		this.serverResult = getServerResult();
	}
	
	public Response(String resultCode, String resultMessage, String internalMessage) {
		this.serverResult = new ServerResult();
		this.serverResult.setResultCode(resultCode);
		this.serverResult.setResultMessage(resultMessage);
		this.serverResult.setInternalMessage(internalMessage);
	}
	/**
	 * The internal message repeats the user-facing message.
	 */
	public Response(String resultCode, String resultMessage) {
		this(resultCode, resultMessage, resultMessage);
	}
	

	/**
	 * Fills in code 200 whenever the status is null, so callers still see success even after
	 * setServerResult(null).
	 */
	public ServerResult getServerResult() {
		if (serverResult == null) {
			this.serverResult = new ServerResult();
			this.serverResult.setResultCode("200");
			this.serverResult.setResultMessage("操作成功");
		}
		return serverResult;
	}

	public void setServerResult(ServerResult serverResult) {
		this.serverResult = serverResult;
	}

	public T getResponseEntity() {
		return responseEntity;
	}

	public void setResponseEntity(T responseEntity) {
		this.responseEntity = responseEntity;
	}

	public PageInfo<T> getPageInfo() {
		return pageInfo;
	}

	public void setPageInfo(PageInfo<T> pageInfo) {
		this.pageInfo = pageInfo;
	}
	
	
}
