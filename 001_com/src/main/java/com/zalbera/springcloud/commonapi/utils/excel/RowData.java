/*
 * Holds one sheet row as a list of cell strings, with typed accessors by column index. The get
 * methods parse the whole value strictly, while the retrieve methods pull out the first digit run
 * and return null for empty or digit-free text.
 */
package com.zalbera.springcloud.commonapi.utils.excel;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;

/**
 * Excel读取行数据，继承自ArrayList<String>，所有值都使用String的格式保存，
 * 使用时根据需要获取指定的类型
 *
 */
public class RowData extends ArrayList<String> {

  private int rowIndex;
  private List<RowData> childRows;

  /**
   * find matches the first digit run anywhere in the value, so "abc12kg" gives 12 and "-5" gives
   * 5; the double pattern needs digits on both sides of a dot, so "3.5kg" gives 3.5.
   */
  private Pattern integerPattern = Pattern.compile("(\\d+)\\S*");
  private Pattern doublePattern = Pattern.compile("(\\d+?\\.\\d+)\\S*");

  public RowData(int rowIndex) {
    this.rowIndex = rowIndex;
  }

  public String getString(int colIndex) {
    return this.get(colIndex);
  }

  public Integer getInteger(int colIndex) {
    // Integer.parseInt throws NumberFormatException on null, blank or decimal text such as "12.5".
    return Integer.parseInt(this.get(colIndex));
  }

  public Double getDouble(int colIndex) {
    return Double.parseDouble(this.get(colIndex));
  }

  public Boolean getBoolean(int colIndex) {
    return Boolean.parseBoolean(this.get(colIndex));
  }

  public Integer retrieveInteger(int colIndex) {
    String value = this.get(colIndex);
    if (StringUtils.isEmpty(value))
    	return null;
    Matcher matcher = integerPattern.matcher(value);
    if (matcher.find()) {
      return Integer.parseInt(matcher.group(1));
    }
    return null;
  }

  public Double retrieveDouble(int colIndex) {
    String value = this.get(colIndex);
    if (StringUtils.isEmpty(value))
    	return null;
    Matcher matcher = doublePattern.matcher(value);
    if (matcher.find()) {
      return Double.parseDouble(matcher.group(1));
    }
    // values without a decimal part
    matcher = integerPattern.matcher(value);
    if (matcher.find()) {
      return Double.parseDouble(matcher.group(1));
    }
    return null;
  }

  public int getRowIndex() {
    return rowIndex;
  }

  public List<RowData> getChildRows() {
    return childRows;
  }
  
  /**
   * True for an empty row or one whose cells are all null or whitespace.
   */
  public boolean isBlank(){
	  for (int i = 0; i < this.size(); i++) {
		if(StringUtils.isNotBlank(this.get(i))){
			return false;
		}
	  }
	  return true;
  }
}
