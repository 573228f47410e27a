/*
 * Tests utility classes on real inputs: Excel reading, shell commands, SQL literals, regex and
 * list helpers, message types, JsonExtInfo, language conditions, generic type lookup, file paths,
 * HTTP Range handling, log formatting, and the main methods of Version and ExcelReader. workbook
 * builds an in-memory .xls that serves both the reader test and the file ExcelReader.main reads.
 * printed captures what a runnable writes to System.out.
 */
package com.zalbera.springcloud.commonapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.zalbera.springcloud.commonapi.base.IService;
import com.zalbera.springcloud.commonapi.base.entity.JsonExtInfo;
import com.zalbera.springcloud.commonapi.constant.IMsgType;
import com.zalbera.springcloud.commonapi.query.QueryCondition;
import com.zalbera.springcloud.commonapi.query.QueryCondition.Operator;
import com.zalbera.springcloud.commonapi.utils.FileUtil;
import com.zalbera.springcloud.commonapi.utils.EntityUtils;
import com.zalbera.springcloud.commonapi.utils.IOUtils;
import com.zalbera.springcloud.commonapi.utils.ListUtil;
import com.zalbera.springcloud.commonapi.utils.RegExpUtils;
import com.zalbera.springcloud.commonapi.utils.SqlInjectionUtil;
import com.zalbera.springcloud.commonapi.utils.excel.ExcelReader;
import com.zalbera.springcloud.commonapi.utils.log.ServerLoggerUtil;
import com.zalbera.springcloud.commonapi.version.Version;
import com.zalbera.springcloud.commonapi.utils.excel.PageData;
import com.zalbera.springcloud.commonapi.utils.excel.RowData;
import com.zalbera.springcloud.commonapi.utils.shell.ShellUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.util.CellRangeAddress;
import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

/**
 * The utilities of 001_com on real input.
 */
public class UtilitiesTest {

	/**
	 * Sheet "students": row 0 is a title merged across four cells, row 1 holds headers h0 to h3,
	 * row 2 holds data with cells 2 and 3 merged, and row 3 has one blank cell. Sheet "empty"
	 * holds a single row 0.
	 */
	static byte[] workbook() throws Exception {
		HSSFWorkbook book = new HSSFWorkbook();
		Sheet sheet = book.createSheet("students");
		Row title = sheet.createRow(0);
		for (int c = 0; c < 4; c++) {
			title.createCell(c).setCellValue(c == 0 ? "Title" : "");
		}
		sheet.addMergedRegion(new CellRangeAddress(0, 0, 0, 3));
		Row head = sheet.createRow(1);
		for (int c = 0; c < 4; c++) {
			head.createCell(c).setCellValue("h" + c);
		}
		Row data = sheet.createRow(2);
		data.createCell(0).setCellValue(12);
		data.createCell(1).setCellValue("3.5cm");
		data.createCell(2).setCellValue("merged");
		sheet.addMergedRegion(new CellRangeAddress(2, 2, 2, 3));
		sheet.createRow(3).createCell(0).setCellValue(" ");
		book.createSheet("empty").createRow(0).createCell(0).setCellValue("only");
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		book.write(out);
		book.close();
		return out.toByteArray();
	}

	@Test
	public void excelReaderGivesAPageOfRowsPerSheet() throws Exception {
		byte[] bytes = workbook();
		// The pages show that row 0 of each sheet is dropped, so "students" starts at the headers
		// and "empty" has no rows.
		List<PageData> pages = new ExcelReader(new ByteArrayInputStream(bytes)).getData();
		assertEquals(2, pages.size());
		PageData page = pages.get(0);
		RowData head = page.get(0);
		assertEquals(Arrays.asList("h0", "h1", "h2", "h3"), head);
		RowData row = page.get(1);
		// The number 12 reads as "12", not "12.0", and the merged cells 2 and 3 give one value, so
		// the row has three entries.
		assertEquals(Arrays.asList("12", "3.5cm", "merged"), row);
		// The row index is the sheet's row number, not the position in the page.
		assertEquals(2, row.getRowIndex());
		assertEquals(Integer.valueOf(12), row.getInteger(0));
		assertEquals(Double.valueOf(3.5), row.retrieveDouble(1));
		// From "3.5cm", retrieveDouble gives 3.5 and retrieveInteger gives 3, while getInteger
		// reads 12 straight from cell 0.
		assertEquals(Integer.valueOf(3), row.retrieveInteger(1));
		assertTrue(page.get(2).isBlank());
		assertTrue(pages.get(1).isEmpty());

		File file = File.createTempFile("students", ".xls");
		try (FileOutputStream out = new FileOutputStream(file)) {
			out.write(bytes);
		}
		// The file-path constructor reads the same three rows.
		assertEquals(3, new ExcelReader(file.getPath()).getData().get(0).size());
		file.delete();

		HSSFWorkbook headless = new HSSFWorkbook();
		Row only = headless.createSheet().createRow(1);
		only.createCell(0).setCellValue("a");
		only.createCell(1).setCellValue("b");
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		headless.write(out);
		// With no row 0 in the sheet, row 1 is the first row returned.
		assertEquals(Arrays.asList("a", "b"), new ExcelReader(new ByteArrayInputStream(out.toByteArray())).getData().get(0).get(0));
	}

	/**
	 * The timeout turns a hung child process into a failure instead of a stuck build.
	 */
	@Test(timeout = 60000)
	public void shellCommandsGiveCodeAndOutput() throws Exception {
		// Exit codes pass through: true gives 0 and ls of a missing directory gives 2.
		assertEquals(0, ShellUtils.execute("true"));
		assertEquals(2, ShellUtils.execute("ls /no/such/dir"));
		// printf prints a and b on separate lines; the read output joins lines with no separator,
		// giving "ab".
		assertEquals("ab", ShellUtils.executeAndRead("printf %s\\n a b"));
		// A failing command gives null rather than its output.
		assertNull(ShellUtils.executeAndRead("false"));
		// A command that does not exist is expected to give 1.
		assertEquals(1, ShellUtils.execute("/no/such/command"));

		File lines = File.createTempFile("stderr", ".txt");
		// Two 40000-character lines are sent to stderr, over 80000 bytes in all; the exit code 0
		// and the empty result show that stderr is drained but kept out of the read output.
		char[] line = new char[40000];
		Arrays.fill(line, 'x');
		try (java.io.FileWriter writer = new java.io.FileWriter(lines)) {
			writer.write(new String(line) + "\n" + new String(line) + "\n");
		}
		String toStderr = "dd status=none of=/dev/stderr if=" + lines.getPath();
		assertEquals(0, ShellUtils.execute(toStderr));
		assertEquals("", ShellUtils.executeAndRead(toStderr));
		lines.delete();
	}

	@Test
	public void sqlLiteralsEscapeQuotesAndConvertOnce() {
		// Single quotes are doubled, and the value is wrapped in quotes; the like form adds % on
		// both sides.
		assertEquals("'o''k'", SqlInjectionUtil.getEqualStr("o'k"));
		assertEquals("'%o''k%'", SqlInjectionUtil.getLikeStr("o'k"));
		assertEquals("to_date('2020-01-02','yyyy-MM-dd')", SqlInjectionUtil.getToDateStr("2020-01-02"));
		assertEquals("to_timestamp('2020-01-02 03:04:05','yyyy-MM-dd HH24:mi:ss')", SqlInjectionUtil.getToTimestampStr("2020-01-02 03:04:05"));
		assertEquals("('a','b''c')", SqlInjectionUtil.stringList2Str(Arrays.asList("a", "b'c")));
		// An empty list gives null, not "()".
		assertNull(SqlInjectionUtil.objectList2Str(new ArrayList<Object>()));

		// Built once so the check below can show an already converted date literal is not wrapped
		// again.
		String date = SqlInjectionUtil.getToDateStr("2020-01-02");
		List<QueryCondition> conditions = new ArrayList<QueryCondition>(Arrays.asList(
				new QueryCondition("age", null, Operator.GREATER_THAN, 18), new QueryCondition("a", null, Operator.EQUAL, "x'y"), new QueryCondition("b", null, Operator.FUZZY_MATCH, "z"),
				new QueryCondition("c", null, Operator.IN, "1", "2"), new QueryCondition("d", null, Operator.EQUAL, date),
				new QueryCondition("e", null, Operator.GREATER_THAN, "5")));
		// Converts in place: the number 18 stays as it is, strings are quoted, FUZZY_MATCH becomes
		// '%z%', IN values become one list string, the to_date literal is left alone, and "5"
		// under GREATER_THAN stays unquoted.
		SqlInjectionUtil.transformConditionValue(conditions);
		assertEquals(18, conditions.remove(0).getFieldValues()[0]);
		assertEquals("'x''y'", conditions.get(0).getFieldValues()[0]);
		assertEquals("'%z%'", conditions.get(1).getFieldValues()[0]);
		assertEquals("('1','2')", conditions.get(2).getFieldValues()[0]);
		assertEquals(date, conditions.get(3).getFieldValues()[0]);
		assertEquals("5", conditions.get(4).getFieldValues()[0]);
	}

	@Test
	public void textAndCollectionHelpers() {
		// 11 digits match MOBILEPHONE and 4 digits do not.
		assertTrue(RegExpUtils.validateStrRegular("12345678901", RegExpUtils.MOBILEPHONE));
		assertFalse(RegExpUtils.validateStrRegular("1234", RegExpUtils.MOBILEPHONE));
		List<Integer> list = new ArrayList<Integer>(Arrays.asList(1, 3, 5, 7, 9));
		assertEquals(Arrays.asList(3, 5), ListUtil.subList(list, 2, 2));
		// Search goes through the comparator; 5 sits at index 2.
		assertEquals(2, ListUtil.getIndex(5, list, Integer::compare));
		assertTrue(ListUtil.isIn(7, list, Integer::compare));
		assertTrue(ListUtil.isNotIn(4, list, Integer::compare));
		// Keeps indexes 1 to 3 of the list in place, so [1, 3, 5, 7, 9] becomes [3, 5, 7]; an
		// empty list returns false.
		assertTrue(ListUtil.rezise(list, 1, 3));
		assertEquals(Arrays.asList(3, 5, 7), list);
		assertFalse(ListUtil.rezise(new ArrayList<Integer>(), 1, 3));
		// Groups by the key function and keeps input order inside each group.
		Map<String, List<Integer>> byParity = ListUtil.list2Map(Arrays.asList(1, 2, 3), i -> i % 2 == 0 ? "even" : "odd");
		assertEquals(Arrays.asList(1, 3), byParity.get("odd"));

		// Code "2" maps to USER_ADD, and an unknown code gives null.
		assertEquals(IMsgType.USER_ADD, IMsgType.getByCode("2"));
		assertNull(IMsgType.getByCode("nope"));
		JsonExtInfo ext = new JsonExtInfo();
		assertNull(ext.get("k"));
		// put returns the previous value, as Map.put does: null first, then 1.
		assertNull(ext.put("k", 1));
		assertEquals(1, ext.put("k", 2));
		assertEquals(2, ext.get("k"));

		// An explicit language is used as given, and null falls back to zh_CN.
		assertEquals("en", QueryCondition.getLanguageCondition("en").getFieldValues()[0]);
		assertEquals("zh_CN", QueryCondition.getLanguageCondition(null).getFieldValues()[0]);
		assertEquals(1, QueryCondition.getLangConditionList().size());
	}

	/**
	 * Implements another interface before IService, so the lookup must pick the type argument of
	 * the requested interface.
	 */
	static abstract class ComparableService implements Comparable<ComparableService>, IService<String> {
	}

	/**
	 * No IService in its hierarchy, so the lookup gives null.
	 */
	static abstract class NumberList extends ArrayList<Integer> {
	}

	@Test
	public void genericTypeIsTheOneOfTheRequestedType() {
		assertEquals(String.class, EntityUtils.getGenericType(ComparableService.class, IService.class));
		assertNull(EntityUtils.getGenericType(NumberList.class, IService.class));
	}

	/**
	 * System.out is restored in finally, so a failing runnable cannot leave output redirected.
	 */
	static String printed(Runnable run) {
		java.io.PrintStream out = System.out;
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		System.setOut(new java.io.PrintStream(bytes));
		try {
			run.run();
		} finally {
			System.setOut(out);
		}
		return bytes.toString();
	}

	@Test
	public void filesStreamsLogsAndMains() throws Exception {
		FileUtil files = new FileUtil();
		// The extension is returned without its dot, and the path without it keeps the
		// directories.
		assertEquals("/data/in/report", files.getPathWithNoExtension("/data/in/report.xls"));
		assertEquals("xls", files.getExtension("/data/in/report.xls"));
		// The two flags add the leading and trailing separators, or strip them when false.
		assertEquals("/a/b/", files.doSeparator("a/b", true, true));
		assertEquals("a/b", files.doSeparator("/a/b/", false, false));
		File dir = new File(System.getProperty("java.io.tmpdir"), "fu" + System.nanoTime() + "/x/y");
		assertTrue(files.mkDir(dir.getPath()));
		assertTrue(files.exists(dir.getPath()));
		// rmDir removes the whole tree from the fu directory down, including x and y.
		assertTrue(files.rmDir(dir.getParentFile().getParent()));
		assertFalse(files.exists(dir.getPath()));

		MockHttpServletRequest request = new MockHttpServletRequest();
		request.addHeader("Range", "bytes=3-");
		ByteArrayInputStream in = new ByteArrayInputStream("0123456789".getBytes());
		// "bytes=3-" makes skip move past 3 bytes, so copy returns the remaining 7.
		IOUtils.skip(request, in);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		assertEquals(7, IOUtils.copy(in, out));
		assertEquals("3456789", out.toString());
		MockHttpServletResponse response = new MockHttpServletResponse();
		// The content length is cut by the range start: 10 - 3 = 7.
		IOUtils.setContentLength(request, response, 10L);
		assertEquals(7, response.getContentLength());
		// 3 GiB is over the int range, so the long content length has to be set.
		IOUtils.setContentLength(new MockHttpServletRequest(), response, 3L << 30);
		assertEquals(3L << 30, response.getContentLengthLong());
		// The suffix form bytes=-500 gives 0, bytes=4-9 gives its start 4, and a malformed or
		// missing header gives null.
		assertEquals(Long.valueOf(0), IOUtils.getRangeSize(withRange("bytes=-500")));
		assertEquals(Long.valueOf(4), IOUtils.getRangeSize(withRange("bytes=4-9")));
		assertNull(IOUtils.getRangeSize(withRange("bytes=x")));
		assertNull(IOUtils.getRangeSize(new MockHttpServletRequest()));

		assertTrue(ServerLoggerUtil.formInfo("1", "msg").startsWith("[Request-Type:\"1\""));
		assertTrue(ServerLoggerUtil.formInfo("1", "msg").endsWith("Content:\"msg\"]"));
		ServerLoggerUtil.setLocal("k", "v");
		// Setting null does not remove an existing key; only removeLocal clears the values.
		ServerLoggerUtil.setLocal("k", null);
		assertEquals("v", ServerLoggerUtil.getLocal("k"));
		ServerLoggerUtil.removeLocal();
		assertNull(ServerLoggerUtil.getLocal("k"));

		// Version.main prints the version constant alone.
		assertEquals(Version.VERSION, printed(() -> Version.main(new String[0])).trim());
		// The path ExcelReader.main is expected to read; the test writes the workbook there and
		// deletes it afterwards.
		File sample = new File("D:\\导入学生信息模板.xls");
		try (FileOutputStream xls = new FileOutputStream(sample)) {
			xls.write(workbook());
		}
		try {
			assertTrue(printed(() -> {
				try {
					ExcelReader.main(new String[0]);
				} catch (java.io.IOException e) {
					// Runnable cannot throw checked exceptions, so the IOException is wrapped.
					throw new IllegalStateException(e);
				}
			}).contains("[h0, h1, h2, h3]"));
		} finally {
			sample.delete();
		}
	}

	static MockHttpServletRequest withRange(String range) {
		MockHttpServletRequest request = new MockHttpServletRequest();
		request.addHeader("Range", range);
		return request;
	}
}
