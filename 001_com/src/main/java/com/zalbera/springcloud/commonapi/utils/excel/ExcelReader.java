/*
 * Reads every sheet of an .xls (HSSF) workbook, from a stream or a file path, into one PageData
 * per sheet with one RowData of string values per row. getData runs open, read and close in turn.
 * readData uses getStartLine and getMergedRow to skip a merged title block at the top and to fold
 * merged cells into single values. Results build up in the pageDatas field, so each getData call
 * appends to the same list.
 */
package com.zalbera.springcloud.commonapi.utils.excel;

import com.zalbera.springcloud.commonapi.log.ServerLogger;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.poifs.filesystem.POIFSFileSystem;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.util.CellRangeAddress;

/**
 * Excel解析类
 *
 */
public class ExcelReader {

  private static final ServerLogger logger = new ServerLogger(ExcelReader.class);

  private String path;
  private InputStream inputStream;
  private Workbook workBook;
  private List<PageData> pageDatas = new ArrayList<>();

  public ExcelReader(String path) {
    this.path = path;
  }

  public ExcelReader(InputStream inputStream) {
    this.inputStream = inputStream;
  }

  /**
   * A supplied stream is used in preference to the path, and HSSFWorkbook accepts only the binary
   * .xls format.
   */
  private void openFile() throws IOException {
    if (null != inputStream) {
      workBook = new HSSFWorkbook(new POIFSFileSystem(inputStream));
    } else {
      workBook = new HSSFWorkbook(new POIFSFileSystem(new FileInputStream(new File(path))));
    }
  }

  private void close() {
    try {
      workBook.close();
    } catch (IOException e) {
      logger.error("关闭Excle流异常");
    }
  }

  /**
   * The order matters: readData needs the opened workBook, and close runs only after reading
   * returns normally.
   */
  private void start() throws IOException {
    openFile();
    readData();
    close();
  }

  /**
   * Read errors are logged, not thrown, so a failure returns whatever sheets were collected before
   * it, possibly an empty list.
   */
  public List<PageData> getData() {
    try {
      start();
    } catch (IOException e) {
      logger.error("读取excel数据异常");
    }
    return pageDatas;
  }

  private List<PageData> readData() {
    int sheets = workBook.getNumberOfSheets();
    for (int s = 0; s < sheets; s++) {
      Sheet sheet = workBook.getSheetAt(s);
      // getLastRowNum is the zero-based index of the last row, so the row loop below runs up to
      // and including it.
      int rows = sheet.getLastRowNum();
      int startLine = getStartLine(sheet);

      PageData pageData = new PageData(s);
      int columns = 0;
      if (rows > 0) {
        // The header row sits just above the first data row, and its cell count bounds the columns
        // read from every data row.
        Row titleRow = sheet.getRow(startLine - 1);
        // A missing or blank header row (-1) leaves each data row to give its own column count.
        columns = null == titleRow ? -1 : titleRow.getLastCellNum();
      }
      for (int i = startLine; i <= rows; i++) {
        Row row = sheet.getRow(i);

        // The first missing row ends the sheet, so rows after a gap are not read.
        if (null == row) break;

        RowData rowData = new RowData(i);
        pageData.add(rowData);
        for (int col = 0; col < (columns < 0 ? row.getLastCellNum() : columns); ) {
          Cell cell = row.getCell(col);
          // A merged region adds one entry, taken from its top-left cell, and col jumps past it.
          // For example, a merge over columns 2 to 4 adds one value and col becomes 5.
          CellRangeAddress range = getMergedRow(sheet, i, col);
          if (null != range) {
            rowData.add(getRangeValue(sheet, range));
            col = range.getLastColumn() + 1;
            continue;
          }
          // Numeric cells are switched to string type so toString gives their text rather than the
          // double form such as 12.0.
          if (cell != null && CellType.NUMERIC == cell.getCellTypeEnum()) {
            cell.setCellType(CellType.STRING);
          }
          rowData.add(cell == null ? null : cell.toString().trim());
          col++;
        }
      }
      pageDatas.add(pageData);
    }
    return pageDatas;
  }

  /**
   * A merged block's value is stored in its top-left cell, and it is returned untrimmed, unlike
   * plain cells.
   */
  private String getRangeValue(Sheet sheet, CellRangeAddress range) {
    Row row = sheet.getRow(range.getFirstRow());
    Cell cell = row.getCell(range.getFirstColumn());
    return cell.toString();
  }

  private int getStartLine(Sheet sheet) {
    CellRangeAddress address = getMergedRow(sheet, 0, 0);
    if (null == address) return 1;
    return address.getLastRow() + 1;
  }

  /**
   * Scans every merged region in order and returns the first that contains the zero-based cell, or
   * null if none does.
   */
  private CellRangeAddress getMergedRow(Sheet sheet, int row, int column) {
    int sheetMergeCount = sheet.getNumMergedRegions();
    for (int i = 0; i < sheetMergeCount; i++) {
      CellRangeAddress range = sheet.getMergedRegion(i);
      int firstColumn = range.getFirstColumn();
      int lastColumn = range.getLastColumn();
      int firstRow = range.getFirstRow();
      int lastRow = range.getLastRow();
      if (row >= firstRow && row <= lastRow) {
        if (column >= firstColumn && column <= lastColumn) {
          return range;
        }
      }
    }
    return null;
  }

  public static void main(String[] args) throws IOException {
    ExcelReader reader = new ExcelReader("D:\\导入学生信息模板.xls");
    List<PageData> data = reader.getData();
    System.out.println(data);
  }
}
