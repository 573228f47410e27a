package com.zalbera.springcloud.commonapi.utils.excel;

import java.util.ArrayList;

/**
 * The rows of one sheet read by ExcelReader.
 */
public class PageData extends ArrayList<RowData> {

	private static final long serialVersionUID = 1L;

	/**
	 * Zero-based index of the sheet in the workbook.
	 */
	private final int sheetIndex;

	public PageData(int sheetIndex) {
		this.sheetIndex = sheetIndex;
	}
}
