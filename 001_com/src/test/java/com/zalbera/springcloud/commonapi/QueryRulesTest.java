/*
 * Unit tests with no Spring context for two query rules. The first is how QueryTree.getOrList
 * flattens a tree of conditions into a list of AND groups joined by OR. The second is how
 * EntityUtils.getKeyByQueryTree builds a cache key. names turns each AND group into its field
 * names joined together, so a grouping is compared as one short string. The key test shows which
 * differences leave the key unchanged and which change it, including the tenant id held in
 * ThreadLocalHelper.
 */
package com.zalbera.springcloud.commonapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;

import com.zalbera.springcloud.commonapi.query.OrderMethod;
import com.zalbera.springcloud.commonapi.query.QueryCondition;
import com.zalbera.springcloud.commonapi.query.QueryCondition.Operator;
import com.zalbera.springcloud.commonapi.query.QueryCondition.Prepender;
import com.zalbera.springcloud.commonapi.query.QueryTree;
import com.zalbera.springcloud.commonapi.utils.EntityUtils;
import com.zalbera.springcloud.commonapi.utils.ThreadLocalHelper;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/**
 * QueryTree.getOrList and the QueryTree cache key of EntityUtils.
 */
public class QueryRulesTest {

	/**
	 * Example: groups [a] and [b, c] render as "[a, bc]".
	 */
	private static String names(List<List<QueryCondition>> orList) {
		List<String> groups = new ArrayList<String>();
		for (List<QueryCondition> and : orList) {
			StringBuilder sb = new StringBuilder();
			for (QueryCondition c : and) {
				sb.append(c.getFieldName());
			}
			groups.add(sb.toString());
		}
		return groups.toString();
	}

	@Test
	public void orListBindsAndTighterThanOrAndExpandsChildren() {
		// An empty tree gives null, not an empty list.
		assertNull(QueryTree.getOrList(new QueryTree()));
		// a OR b AND c: AND binds tighter, so the groups are [a] and [b, c].
		QueryTree tree = new QueryTree().where("a", Operator.EQUAL, 1).or("b", Operator.EQUAL, 2).and("c", Operator.EQUAL, 3);
		assertEquals("[a, bc]", names(QueryTree.getOrList(tree)));

		// x with children y (null prepender) and z (OR) means x AND (y OR z), so x is copied into
		// each branch, giving xy and xz.
		QueryCondition x = new QueryCondition("x", null, Operator.EQUAL, 1);
		x.addChildCondition(new QueryCondition("y", null, Operator.EQUAL, 2));
		x.addChildCondition(new QueryCondition("z", Prepender.OR, Operator.EQUAL, 3));
		// A group condition has no field of its own; its children u AND v form the single group
		// uv, ORed with the groups from x.
		QueryCondition group = new QueryCondition(Prepender.OR);
		group.addChildCondition(new QueryCondition("u", null, Operator.EQUAL, 4));
		group.addChildCondition(new QueryCondition("v", Prepender.AND, Operator.EQUAL, 5));
		tree = new QueryTree().where(x).or(group);
		assertEquals("[xy, xz, uv]", names(QueryTree.getOrList(tree)));
	}

	@Test
	public void cacheKeyIgnoresOrderButNotMeaning() {
		QueryTree one = new QueryTree().where("name", Operator.EQUAL, "n").and("age", Operator.IN, 10, 2);
		// Same conditions in another order, IN values reversed and the field name in upper case,
		// yet the key must be equal.
		QueryTree two = new QueryTree().where("age", Operator.IN, 2, 10).and("NAME", Operator.EQUAL, "n");
		assertEquals(EntityUtils.getKeyByQueryTree(one), EntityUtils.getKeyByQueryTree(two));

		QueryTree fuzzy = new QueryTree().where("name", Operator.FUZZY_MATCH, "n").and("age", Operator.IN, 10, 2);
		assertNotEquals(EntityUtils.getKeyByQueryTree(one), EntityUtils.getKeyByQueryTree(fuzzy));
		QueryTree ored = new QueryTree().where("name", Operator.EQUAL, "n").or("age", Operator.IN, 10, 2);
		assertNotEquals(EntityUtils.getKeyByQueryTree(one), EntityUtils.getKeyByQueryTree(ored));
		QueryTree ordered = new QueryTree().where("name", Operator.EQUAL, "n").and("age", Operator.IN, 10, 2)
				.orderBy("age", OrderMethod.Method.DESC);
		assertNotEquals(EntityUtils.getKeyByQueryTree(one), EntityUtils.getKeyByQueryTree(ordered));

		QueryTree nullPage = new QueryTree().where("name", Operator.EQUAL, "n").and("age", Operator.IN, 10, 2);
		// A null pagination gives the same key as the default one, while an explicit page(1, 10,
		// true) changes it.
		nullPage.setPagination(null);
		assertEquals(EntityUtils.getKeyByQueryTree(one), EntityUtils.getKeyByQueryTree(nullPage));
		assertNotEquals(EntityUtils.getKeyByQueryTree(one), EntityUtils.getKeyByQueryTree(nullPage.page(1, 10, true)));

		String plain = EntityUtils.getKeyByQueryTree(one);
		// The tenant id enters the key; it is cleared in finally so it cannot leak into later
		// tests on the same thread.
		ThreadLocalHelper.put("Tenant-Id", "t1");
		try {
			assertNotEquals(plain, EntityUtils.getKeyByQueryTree(one));
		} finally {
			ThreadLocalHelper.clearValue("Tenant-Id");
		}
	}
}
