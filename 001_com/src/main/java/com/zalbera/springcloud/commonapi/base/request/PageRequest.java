/*
 * Paging parameters carried on a request: a one-based page number and the number of records per
 * page.
 */
package com.zalbera.springcloud.commonapi.base.request;

import io.swagger.annotations.ApiModelProperty;

/**
 * 请求分页
 */
public class PageRequest extends Request {

	private static final long serialVersionUID = -1326581759084344178L;

	/**
	 * Boxed Integer fields stay null when a client omits them, and no defaults are applied here.
	 */
	@ApiModelProperty("页码：从1开始")
	private Integer pageNo;
	@ApiModelProperty("每页记录数")
	private Integer numPerPage;

	public Integer getPageNo() {
		return pageNo;
	}

	public void setPageNo(Integer pageNo) {
		this.pageNo = pageNo;
	}

	public Integer getNumPerPage() {
		return numPerPage;
	}

	public void setNumPerPage(Integer numPerPage) {
		this.numPerPage = numPerPage;
	}

}
