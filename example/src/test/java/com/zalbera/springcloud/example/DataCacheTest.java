/*
 * Checks that cached reads keep returning old data after the tables are edited directly, and turn
 * fresh once a write goes through the API or the service. The first test drives the generic
 * /common/micro endpoints for ExampleNote, which has a mapper but no service. The second calls
 * ExampleDocService with both caches on. Each test edits rows behind the cache with JdbcTemplate,
 * asserts the stale value, then writes and asserts the new one.
 */
package com.zalbera.springcloud.example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.zalbera.springcloud.commonapi.query.QueryCondition.Operator;
import com.zalbera.springcloud.commonapi.query.QueryTree;
import com.zalbera.springcloud.datasource.util.QueryUtils;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * The data caches on Redis: CommonMicroService.search and BaseService with its caches on.
 */
public class DataCacheTest extends ExampleHostTest {

	@Autowired
	ExampleDocService docService;

	@Test
	public void genericSearchIsCachedUntilAWriteOfItsClass() {
		String note = ExampleNote.class.getName();
		// FUZZY_MATCH on t is expected to match both ids this test makes, t-1 and t-2.
		String tree = "{\"conditions\":[{\"fieldName\":\"id\",\"operator\":\"FUZZY_MATCH\",\"fieldValues\":[\"" + t + "\"]}]}";
		try {
			post("add", note, "{\"id\":\"" + t + "-1\",\"text\":\"one\"}");
			assertEquals(1, list(post("search", note, tree)).size());
			// Both edits skip the API, so the next search must still answer the cached single row
			// with text one.
			jdbc.update("update example_note set text = 'changed' where id = ?", t + "-1");
			jdbc.update("insert into example_note (id, text) values (?, 'two')", t + "-2");
			List<Map<String, Object>> cached = list(post("search", note, tree));
			assertEquals(1, cached.size());
			assertEquals("one", cached.get(0).get("text"));

			// t-2 was inserted only by JDBC, and this API write of the class is what must drop the
			// cached searches.
			post("update", note, "{\"id\":\"" + t + "-2\",\"text\":\"written\"}");
			// Adding orderMethods gives a different tree; ordered by id, index 0 is t-1 with its
			// JDBC change.
			List<Map<String, Object>> fresh = list(post("search", note, tree.replace("]}]}", "]}],\"orderMethods\":[{\"field\":\"id\",\"method\":\"ASC\"}]}")));
			assertEquals(2, fresh.size());
			assertEquals("changed", fresh.get(0).get("text"));
			// The plain tree, cached before the write, must be refreshed too.
			assertEquals("written", list(post("search", note, tree)).get(1).get("text"));
		} finally {
			jdbc.update("delete from example_note where id like ?", t + "%");
		}
	}

	@Test
	public void baseServiceCachesByKeyAndByExampleUntilAWrite() {
		ExampleDoc doc = new ExampleDoc();
		doc.setId(t + "-k");
		doc.setOwnerId("before");
		docService.save(doc);
		try {
			// These reads fill the by-key cache and the list cache for t-k.
			assertEquals("before", docService.selectByKey(t + "-k").getOwnerId());
			QueryTree tree = new QueryTree().where("id", Operator.EQUAL, t + "-k");
			assertEquals(1, docService.selectByExample(QueryUtils.queryTree2Example(tree, ExampleDoc.class)).size());
			// Changed behind the service, so both reads below must still see before.
			jdbc.update("update example_doc set owner_id = 'behind' where id = ?", t + "-k");
			assertEquals("before", docService.selectByKey(t + "-k").getOwnerId());
			assertEquals("before", docService.selectByExample(QueryUtils.queryTree2Example(tree, ExampleDoc.class)).get(0).getOwnerId());

			doc.setOwnerId("after");
			docService.updateNotNull(doc);
			assertEquals("after", docService.selectByKey(t + "-k").getOwnerId());
			assertEquals("after", docService.selectByExample(QueryUtils.queryTree2Example(tree, ExampleDoc.class)).get(0).getOwnerId());

			doc.setOwnerId("batch");
			docService.batchUpdateNotNull(Arrays.asList(doc));
			assertEquals("batch", docService.selectByKey(t + "-k").getOwnerId());
			doc.setOwnerId(t);
			docService.batchUpdateAll(Arrays.asList(doc));
			assertEquals(t, docService.selectByKey(t + "-k").getOwnerId());

			ExampleDoc probe = new ExampleDoc();
			probe.setOwnerId(t);
			// The probe sets only ownerId, yet the key cache of t-k must be dropped.
			docService.delete(probe);
			assertNull(docService.selectByKey(t + "-k"));
			docService.save(doc);
			assertEquals(t, docService.selectByKey(t + "-k").getOwnerId());
			// A delete through the generic endpoint must evict the service's cache as well.
			post("deleteByEntity", ExampleDoc.class.getName(), "{\"ownerId\":\"" + t + "\"}");
			assertNull(docService.selectByKey(t + "-k"));
		} finally {
			docService.deleteByPrimaryKey(t + "-k");
		}
	}
}
