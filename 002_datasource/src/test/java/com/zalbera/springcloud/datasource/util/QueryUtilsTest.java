/*
 * Checks that QueryUtils turns a QueryTree into a tk Example whose criteria use mapped column
 * names, and into a map for the mapper XML whose CriteriaHolder criteria keep property names. It
 * also checks that the Example cache key ignores condition order but not paging. After each test,
 * clearPageOrder() drops the page and order that one query leaves on the thread, so they do not
 * carry into the next.
 */
package com.zalbera.springcloud.datasource.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.zalbera.springcloud.commonapi.base.entity.BranchSettingInfo;
import com.zalbera.springcloud.commonapi.query.OrderMethod;
import com.zalbera.springcloud.commonapi.query.QueryCondition.Operator;
import com.zalbera.springcloud.commonapi.query.QueryTree;

import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

import tk.mybatis.mapper.entity.Config;
import tk.mybatis.mapper.entity.Example;
import tk.mybatis.mapper.mapperhelper.EntityHelper;

/**
 * QueryUtils: QueryTree to tk Example and to the mapper XML map, and the Example cache key.
 */
public class QueryUtilsTest {

	@BeforeClass
	public static void entity() {
		// Registers the property-to-column map of BranchSettingInfo once for the class; the
		// expected tenant_id, db_type and branch_domain names below come from it.
		EntityHelper.initEntityNameMap(BranchSettingInfo.class, new Config());
	}

	@After
	public void clear() {
		QueryUtils.clearPageOrder();
	}

	/**
	 * Joins the criteria as "condition value;", leaving out the value of no-value criteria such as
	 * is not null, so one string check covers both order and values.
	 */
	private static String conditions(Example.Criteria criteria) {
		StringBuilder sb = new StringBuilder();
		for (Example.Criterion c : criteria.getCriteria()) {
			sb.append(c.getCondition()).append(c.isNoValue() ? "" : " " + c.getValue()).append(";");
		}
		return sb.toString();
	}

	@Test
	public void queryTreeBecomesOredCriteriaOnColumns() {
		// The or() opens a second criteria group: tenantId AND dbType form group 0, and
		// branchDomain with dbUser form group 1. An IN with no values is rendered as "in (null)".
		QueryTree tree = new QueryTree().where("tenantId", Operator.EQUAL, "t").and("dbType", Operator.IN)
				.or("branchDomain", Operator.FUZZY_MATCH, "x").and("dbUser", Operator.IS_NOT_NULL)
				.orderBy("id", OrderMethod.Method.DESC);
		Example example = QueryUtils.queryTree2Example(tree, BranchSettingInfo.class);
		assertEquals(2, example.getOredCriteria().size());
		assertEquals("tenant_id = t;db_type in (null);", conditions(example.getOredCriteria().get(0)));
		assertEquals("branch_domain  like %x%;db_user is not null;", conditions(example.getOredCriteria().get(1)));
		assertEquals("id DESC", example.getOrderByClause());

		// page(3, 5) gives start 10, that is (3 - 1) * 5, and numPerPage 5; the map also carries
		// each condition value under its property, so tenantId maps to t.
		Map<String, Object> map = QueryUtils.queryTree2Map(tree.page(3, 5));
		List<CriteriaHolder> holders = (List<CriteriaHolder>) map.get("oredCriteria");
		assertEquals("tenantId = t;dbType in (null);", conditions(holders.get(0)));
		assertEquals(10, map.get("start"));
		assertEquals(5, map.get("numPerPage"));
		assertEquals("t", map.get("tenantId"));
	}

	@Test
	public void exampleKeyIgnoresConditionOrderAndUnsharesSubQueries() {
		// IN (1, 2) and IN (2, 1), with the conditions swapped, give the same key, while the same
		// tree paged to (2, 10) gives another. clear() between the builds drops the page left by
		// the previous tree.
		String one = QueryUtils.getKeyByExample(QueryUtils.queryTree2Example(
				new QueryTree().where("tenantId", Operator.EQUAL, "t").and("dbType", Operator.IN, 1, 2), BranchSettingInfo.class));
		clear();
		String two = QueryUtils.getKeyByExample(QueryUtils.queryTree2Example(
				new QueryTree().where("dbType", Operator.IN, 2, 1).and("tenantId", Operator.EQUAL, "t"), BranchSettingInfo.class));
		clear();
		String paged = QueryUtils.getKeyByExample(QueryUtils.queryTree2Example(
				new QueryTree().where("dbType", Operator.IN, 2, 1).and("tenantId", Operator.EQUAL, "t").page(2, 10), BranchSettingInfo.class));
		assertEquals(one, two);
		assertNotEquals(one, paged);

		Example sub = new Example(BranchSettingInfo.class);
		sub.createCriteria().andCondition("id IN (SELECT x FROM y)");
		// Two calls on an Example holding a raw sub-query condition give different keys, so such
		// examples never share a key.
		assertTrue(!QueryUtils.getKeyByExample(sub).equals(QueryUtils.getKeyByExample(sub)));
	}
}
