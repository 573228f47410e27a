package com.zalbera.springcloud.commonapi.utils.excel;

import java.util.ArrayList;

/**
 * The rows of one sheet read by ExcelReader.
 */
public class PageData extends ArrayList<RowData> {

	private static final long serialVersionUID = 1L;

	private final int sheetIndex;

	public PageData(int sheetIndex) {
		this.sheetIndex = sheetIndex;
	}

	public int getSheetIndex() {
		return sheetIndex;
	}
}
