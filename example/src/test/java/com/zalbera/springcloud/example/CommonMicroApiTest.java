/*
 * Calls the generic /common/micro endpoints over HTTP with an entity class name, and
 * CommonMicroService directly, on the three rows of tenant t. The tests cover the class list and
 * database time, updates and searches by QueryTree with nested conditions, and deletes by tree and
 * by entity. They also check that tree counts and writes ignore and clear the page, that foreign
 * fields become sub-queries, that date text is parsed, and the error code of a database failure.
 */
package com.zalbera.springcloud.example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.zalbera.springcloud.commonapi.base.entity.BranchSettingInfo;
import com.zalbera.springcloud.commonapi.query.QueryCondition.Operator;
import com.zalbera.springcloud.commonapi.query.QueryTree;
import com.zalbera.springcloud.datasource.base.CommonMicroService;
import com.zalbera.springcloud.datasource.db.service.BranchSettingService;

import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * The generic data API /common/micro/* of the example host, on PostgreSQL.
 */
public class CommonMicroApiTest extends ExampleHostTest {

	@Test
	public void listsClassesAndGivesDatabaseTime() {
		Map<String, Object> rsp = rest.getForObject("/common/micro/supportedSearchClasses", Map.class);
		assertTrue(list(rsp).contains(BRANCH));
		// The time string must match the database's own date and the yyyy-MM-dd HH:mm:ss pattern.
		String now = (String) entity(rest.getForObject("/common/micro/getCurrentTimeStr", Map.class));
		assertEquals(jdbc.queryForObject("select to_char(now(), 'YYYY-MM-DD')", String.class), now.substring(0, 10));
		assertTrue(now.matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
	}

	@Test
	public void writesAndSearchesByQueryTree() {
		// update returns the updated entity; the effect of batchUpdate is read back through jdbc.
		assertEquals(3, entity(post("countByEntity", BRANCH, "{\"tenantId\":\"" + t + "\"}")));
		assertEquals("b.example", ((Map) entity(post("update", BRANCH, "{\"id\":\"" + t + "-2\",\"branchDomain\":\"b.example\"}"))).get("branchDomain"));
		post("batchUpdate", BRANCH, "[{\"id\":\"" + t + "-3\",\"status\":\"1\"}]");
		assertEquals("1", jdbc.queryForObject("select status from branch_setting where id = ?", String.class, t + "-3"));

		// tenant AND (domain LIKE 'example' AND dbType IN (0,1) OR domain IS NULL), ordered, page 1 of 1
		String children = ",{\"prepender\":\"AND\",\"childCondtions\":["
				+ "{\"fieldName\":\"branchDomain\",\"operator\":\"FUZZY_MATCH\",\"fieldValues\":[\"example\"]},"
				+ "{\"fieldName\":\"dbType\",\"prepender\":\"AND\",\"operator\":\"IN\",\"fieldValues\":[0,1]},"
				+ "{\"fieldName\":\"branchDomain\",\"prepender\":\"OR\",\"operator\":\"IS_NULL\"}]}";
		// Wraps the same conditions in page 1 of size 1, sorted by id descending. total 2 counts
		// every match before paging, and the only row returned is the highest matching id, t-2.
		String tree = tenantIs(children).replace("{\"conditions\"",
				"{\"pagination\":{\"pageNo\":1,\"numPerPage\":1,\"calTotal\":true},\"orderMethods\":[{\"field\":\"id\",\"method\":\"DESC\"}],\"conditions\"");
		Map<String, Object> rsp = post("search", BRANCH, tree);
		assertEquals(2, ((Map) rsp.get("pageInfo")).get("total"));
		assertEquals(t + "-2", list(rsp).get(0).get("id"));
		assertEquals(2, entity(post("countByQueryTree", BRANCH, tenantIs(children))));
	}

	@Test
	public void deletesAndUpdatesExactlyTheSelectedRows() {
		// A deleteByQueryTree with an empty condition list gets 404, and so does a search on an
		// unknown class name.
		assertEquals("404", code(post("deleteByQueryTree", BRANCH, "{\"conditions\":[]}")));
		assertEquals("404", code(post("search", "no.such.Entity", "{}")));
		// Only the rows of t with dbType above 0 are renamed, and there are two.
		post("updateByQueryTree", BRANCH, "{\"entity\":{\"dbName\":\"db9\"},\"queryTree\":"
				+ tenantIs(",{\"fieldName\":\"dbType\",\"prepender\":\"AND\",\"operator\":\"GREATER_THAN\",\"fieldValues\":[0]}") + "}");
		assertEquals(2, (int) jdbc.queryForObject("select count(*) from branch_setting where tenant_id = ? and db_name = 'db9'", Integer.class, t));
		// delete accepts a bare id string or an entity holding the id. deleteByEntity with id t-9
		// matches no row, so of the three rows only t-3 remains.
		post("delete", BRANCH, "\"" + t + "-1\"");
		post("delete", BRANCH, "{\"id\":\"" + t + "-2\"}");
		post("deleteByEntity", BRANCH, "{\"id\":\"" + t + "-9\",\"tenantId\":\"" + t + "\"}");
		assertEquals(1, (int) jdbc.queryForObject("select count(*) from branch_setting where tenant_id = ?", Integer.class, t));
		post("deleteByQueryTree", BRANCH, tenantIs(""));
		assertEquals(0, (int) jdbc.queryForObject("select count(*) from branch_setting where tenant_id = ?", Integer.class, t));
	}

	@Autowired
	CommonMicroService commonMicroService;

	@Autowired
	BranchSettingService branchSettingService;

	/** The page that a tree names is not left on the thread for its next query. */
	@Test
	public void treeCountsAndWritesLeaveNoPageBehind() {
		// countByQueryTree counts all three rows despite page(2, 2), and updateByQueryTree still
		// renames t-1 despite page(3, 1). A tree with only a page and no conditions is refused
		// with 404 on delete. The final selectCount of 3 shows no page was left on the thread.
		assertEquals(3, (int) commonMicroService.countByQueryTree(new QueryTree().where("tenantId", Operator.EQUAL, t).page(2, 2, true), BRANCH)
				.getResponseEntity());
		BranchSettingInfo renamed = new BranchSettingInfo();
		renamed.setDbName("db7");
		commonMicroService.updateByQueryTree(renamed, BRANCH, new QueryTree().where("id", Operator.EQUAL, t + "-1").page(3, 1));
		assertEquals("db7", branchSettingService.getMapper().selectByPrimaryKey(t + "-1").getDbName());
		assertEquals("404", commonMicroService.deleteByQueryTree(new QueryTree().page(3, 1), BRANCH).getServerResult().getResultCode());
		BranchSettingInfo mine = new BranchSettingInfo();
		mine.setTenantId(t);
		assertEquals(3, branchSettingService.getMapper().selectCount(mine));
	}

	@Test
	public void foreignFieldsBecomeSubQueriesAndDateTextIsParsed() {
		String doc = ExampleDoc.class.getName();
		post("batchAdd", doc, "[{\"id\":\"" + t + "-d1\",\"ownerId\":\"" + t + "-1\",\"created\":1577836800000},"
				+ "{\"id\":\"" + t + "-d2\",\"ownerId\":\"" + t + "-3\",\"created\":1609459200000}]");
		try {
			// The date text 2020-06-01 is compared against created, and only t-d2 matches both
			// conditions.
			List<Map<String, Object>> found = list(post("search", doc,
					"{\"conditions\":[{\"fieldName\":\"ownerTenant\",\"operator\":\"EQUAL\",\"fieldValues\":[\"" + t + "\"]},"
							+ "{\"fieldName\":\"created\",\"prepender\":\"AND\",\"operator\":\"GREATER_EQUAL\",\"fieldValues\":[\"2020-06-01\"]}]}"));
			assertEquals(1, found.size());
			assertEquals(t + "-d2", found.get(0).get("id"));
			// With the owner row of t-d2 deleted, the ownerTenant sub-query matches nothing and
			// the count is 0; the quote in x'y does not stop the query.
			jdbc.update("delete from branch_setting where id = ?", t + "-3");
			assertEquals(0, entity(post("countByQueryTree", doc,
					"{\"conditions\":[{\"fieldName\":\"ownerTenant\",\"operator\":\"IN\",\"fieldValues\":[\"" + t + "\",\"x'y\"]},"
							+ "{\"fieldName\":\"created\",\"prepender\":\"AND\",\"operator\":\"GREATER_EQUAL\",\"fieldValues\":[\"2020-06-01 00:00:00\"]}]}")));
			// IS_NULL on the foreign field also counts 0 here.
			assertEquals(0, entity(post("countByQueryTree", doc, "{\"conditions\":[{\"fieldName\":\"ownerTenant\",\"operator\":\"IS_NULL\"}]}")));
		} finally {
			jdbc.update("delete from example_doc where id like ?", t + "%");
		}
	}

	@Test
	public void databaseErrorsGiveCode10004() {
		// Adding t-1 again fails in the database and comes back as result code XXX00010004.
		Map<String, Object> rsp = post("add", BRANCH, "{\"id\":\"" + t + "-1\",\"tenantId\":\"" + t + "\"}");
		assertEquals("XXX00010004", code(rsp));
	}
}
