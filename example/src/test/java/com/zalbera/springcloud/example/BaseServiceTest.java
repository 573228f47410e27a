/*
 * Runs BaseService operations against the database of the started host. It covers codes taken from
 * a generator that holds the branch code, save leaving null columns out while saveAll writes them,
 * when select pages, and the read or write mark that DataSourceChoose sets on
 * ReadWriteDataSourceDecision from the method name.
 */
package com.zalbera.springcloud.example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.github.pagehelper.Page;
import com.zalbera.springcloud.commonapi.base.entity.BranchSettingInfo;
import com.zalbera.springcloud.commonapi.utils.ThreadLocalHelper;
import com.zalbera.springcloud.datasource.aop.DataSourceChoose;
import com.zalbera.springcloud.datasource.db.service.BranchSettingService;
import com.zalbera.springcloud.datasource.druid.ReadWriteDataSourceDecision;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Scanner;

import org.aspectj.lang.JoinPoint;
import org.aspectj.lang.reflect.MethodSignature;

import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * BaseService as the host wires it: branch-code keys, selective and full inserts, paging, and the
 * read/write marks of DataSourceChoose.
 */
public class BaseServiceTest extends ExampleHostTest {

	@Autowired
	ExampleCodeService codeService;

	@Autowired
	ExampleDocService docService;

	@Autowired
	BranchSettingService branchSettingService;

	@Test
	public void branchCodeKeyComesFromItsGeneratorWithTheRequestsTenant() {
		// Tenant-Id is put on the thread so the generated code starts with t, which the match on
		// t, a dash and digits checks. The finally removes the value and every example_code row of
		// t.
		ThreadLocalHelper.put("Tenant-Id", t);
		try {
			ExampleCode generated = new ExampleCode();
			generated.setName("generated");
			assertEquals(1, codeService.save(generated));
			assertTrue(generated.getCode(), generated.getCode().matches(t + "-\\d+"));
			assertEquals("generated", jdbc.queryForObject("select name from example_code where code = ?", String.class, generated.getCode()));

			ExampleCode own = new ExampleCode();
			own.setCode(t + "-own");
			// A record that already carries a code keeps it. Its name was never set, and it reads
			// back null.
			codeService.save(own);
			assertEquals(t + "-own", own.getCode());
			assertNull(jdbc.queryForObject("select name from example_code where code = ?", String.class, t + "-own"));
		} finally {
			ThreadLocalHelper.clearValue("Tenant-Id");
			jdbc.update("delete from example_code where code like ?", t + "-%");
		}
	}

	@Test
	public void saveSkipsNullColumnsAndSaveAllWritesThem() {
		ExampleDoc selective = new ExampleDoc();
		selective.setId(t + "-s");
		// save leaves the null created column out of the insert, so the database fills it. saveAll
		// writes the null explicitly, so created stays null.
		docService.save(selective);
		ExampleDoc all = new ExampleDoc();
		all.setId(t + "-a");
		docService.saveAll(all);
		try {
			assertNotNull(jdbc.queryForObject("select created from example_doc where id = ?", java.util.Date.class, t + "-s"));
			assertNull(jdbc.queryForObject("select created from example_doc where id = ?", java.util.Date.class, t + "-a"));
		} finally {
			jdbc.update("delete from example_doc where id like ?", t + "-%");
		}
	}

	@Test
	public void pagesOnlyWithBothNumbers() {
		BranchSettingInfo probe = new BranchSettingInfo();
		probe.setTenantId(t);
		// Page 2 of size 2 over the three rows of t holds one row, and the returned Page still
		// reports a total of 3.
		List<BranchSettingInfo> page = branchSettingService.select(probe, 2, 2);
		assertEquals(3, ((Page<BranchSettingInfo>) page).getTotal());
		assertEquals(1, page.size());
		// A zero page number or a zero page size turns paging off and all three rows come back. A
		// null probe gives an empty result, while selectAll(null, ...) reads the whole table.
		assertEquals(3, branchSettingService.select(probe, 0, 2).size());
		assertEquals(3, branchSettingService.select(probe, 2, 0).size());
		assertTrue(branchSettingService.select(null, 1, 1).isEmpty());
		int total = branchSettingService.selectAll(null, 0, 0).size();
		assertTrue(total >= 3);
		assertEquals(1, branchSettingService.selectAll(null, 1, 1).size());
	}

	@Test
	public void dataSourceChooseMarksReadsAndWritesByMethodName() throws Exception {
		// Each call leaves its mark on the thread, so the flag is checked right after it:
		// selectAll and getCurrentTimeStr mark a read, and updateNotNull marks a write.
		branchSettingService.selectAll(null, 1, 1);
		assertTrue(ReadWriteDataSourceDecision.isChoiceRead());
		BranchSettingInfo row = new BranchSettingInfo();
		row.setId(t + "-1");
		row.setDbName("marked");
		branchSettingService.updateNotNull(row);
		assertFalse(ReadWriteDataSourceDecision.isChoiceRead());
		branchSettingService.getCurrentTimeStr();
		assertTrue(ReadWriteDataSourceDecision.isChoiceRead());

		JoinPoint point = mock(JoinPoint.class);
		MethodSignature signature = mock(MethodSignature.class);
		when(point.getSignature()).thenReturn(signature);
		// before() gets mocked signatures of Map.put and Scanner.useDelimiter, and both must be
		// marked as writes.
		for (Method write : Arrays.asList(Map.class.getMethod("put", Object.class, Object.class), Scanner.class.getMethod("useDelimiter", String.class))) {
			when(signature.getMethod()).thenReturn(write);
			new DataSourceChoose().before(point);
			assertFalse(write.getName(), ReadWriteDataSourceDecision.isChoiceRead());
		}
		// Removes the mark so that later tests on this thread start with no choice set.
		ReadWriteDataSourceDecision.reset();
	}
}
