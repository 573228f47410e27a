/*
 * Paging parameters of a query: a one-based page number and a page size, by default page 1 with 10
 * rows, plus a flag asking for the total count. getStart turns the page number and size into a row
 * offset.
 */
package com.zalbera.springcloud.commonapi.query;

import io.swagger.annotations.ApiModelProperty;

import java.io.Serializable;

/**
 * 分页参数
 */
public class Pagination implements Serializable {

	private static final long serialVersionUID = 1L;

	public static final int DEFAULT_PAGENO = 1;

	public static final int DEFAULT_NUM_PERPAGE = 10;

	@ApiModelProperty("页码：从1开始")
	private int pageNo = DEFAULT_PAGENO;
	@ApiModelProperty("每页记录数")
	private int numPerPage = DEFAULT_NUM_PERPAGE;
	@ApiModelProperty("是否计算总数")
	private boolean calTotal;

	/**
	 * Offset of the first row of the page; page 0 and 1 both start at 0.
	 */
	public int getStart() {
		// Example: page 3 with 10 rows gives (3-1)*10 = 20; page 1, 0 or any negative page gives
		// 0.
		return (pageNo > 1 ? pageNo - 1 : 0) * numPerPage;
	}

	public int getPageNo() {
		return pageNo;
	}

	public void setPageNo(int pageNo) {
		this.pageNo = pageNo;
	}

	public int getNumPerPage() {
		return numPerPage;
	}

	public void setNumPerPage(int numPerPage) {
		this.numPerPage = numPerPage;
	}

	public boolean isCalTotal() {
		return calTotal;
	}

	public void setCalTotal(boolean calTotal) {
		this.calTotal = calTotal;
	}
}
