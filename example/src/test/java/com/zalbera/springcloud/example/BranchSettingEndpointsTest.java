/*
 * Drives each /branchSetting endpoint over HTTP on the rows of t, starting from three rows. After
 * the writes it reads branch_setting directly through jdbc.
 */
package com.zalbera.springcloud.example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.List;
import java.util.Map;

import org.junit.Test;

/**
 * The per-entity endpoints /branchSetting/* of the host's AbstractCRUDController subclass.
 */
public class BranchSettingEndpointsTest extends ExampleHostTest {

	/**
	 * Posts the JSON body to /branchSetting/op; count() gives the rows of t as stored.
	 */
	Map<String, Object> post(String op, String body) {
		return post("/branchSetting/" + op, null, body);
	}

	int count() {
		return jdbc.queryForObject("select count(*) from branch_setting where tenant_id = ?", Integer.class, t);
	}

	@Test
	public void crudEndpointsOnBranchSetting() {
		assertEquals(t + "-4", ((Map) entity(post("add", "{\"id\":\"" + t + "-4\",\"tenantId\":\"" + t + "\"}"))).get("id"));
		post("batchAdd", "[{\"id\":\"" + t + "-5\",\"tenantId\":\"" + t + "\"},{\"id\":\"" + t + "-6\",\"tenantId\":\"" + t + "\"}]");
		// The three existing rows, one add and two batchAdd rows make 6.
		assertEquals(6, count());
		assertEquals("one.example", ((Map) entity(rest.getForObject("/branchSetting/" + t + "-1", Map.class))).get("branchDomain"));
		assertEquals(0, ((Map) entity(post("getByEntity", "{\"id\":\"" + t + "-1\"}"))).get("dbType"));

		// Page 2 of size 4 over six rows sorted by id ascending starts at the fifth row, t-5, and
		// pages is 2 because 6 / 4 rounds up.
		Map<String, Object> page = post("search", "{\"pagination\":{\"pageNo\":2,\"numPerPage\":4,\"calTotal\":true},"
				+ "\"orderMethods\":[{\"field\":\"id\",\"method\":\"ASC\"}],\"conditions\":[{\"fieldName\":\"tenantId\",\"operator\":\"EQUAL\",\"fieldValues\":[\"" + t + "\"]}]}");
		assertEquals(6, ((Map) page.get("pageInfo")).get("total"));
		assertEquals(2, ((Map) page.get("pageInfo")).get("pages"));
		assertEquals(t + "-5", list(page).get(0).get("id"));
		List<Map<String, Object>> found = list(post("searchByEntity", "{\"tenantId\":\"" + t + "\",\"status\":\"1\"}"));
		assertEquals(2, found.size());

		post("update", "{\"id\":\"" + t + "-4\",\"dbName\":\"d4\"}");
		post("batchUpdate", "[{\"id\":\"" + t + "-5\",\"dbName\":\"d5\"}]");
		// Only the two updated rows have a db_name starting with d. Although the update body
		// leaves tenantId out, the stored tenant_id of t-4 is still t.
		assertEquals(2, (int) jdbc.queryForObject("select count(*) from branch_setting where tenant_id = ? and db_name like 'd%'", Integer.class, t));
		assertEquals(t, jdbc.queryForObject("select tenant_id from branch_setting where id = ?", String.class, t + "-4"));

		rest.getForObject("/branchSetting/delete/" + t + "-4", Map.class);
		post("deleteByEntity", "{\"id\":\"" + t + "-5\"}");
		// Removing t-4, t-5, t-6 and t-3 leaves 2 of the 6 rows, and fetching t-4 then gives a
		// null entity.
		post("batchDeleteByEntity", "[{\"id\":\"" + t + "-6\"},{\"id\":\"" + t + "-3\"}]");
		assertEquals(2, count());
		assertNull(entity(rest.getForObject("/branchSetting/" + t + "-4", Map.class)));
	}
}
