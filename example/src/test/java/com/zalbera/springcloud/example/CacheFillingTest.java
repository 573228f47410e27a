/*
 * Fills the @CacheField fields of caller views through CacheFillingUtils in the started host, and
 * reads what it leaves in Redis through ICacheService. A value comes from Redis when its key
 * exists; otherwise it comes from the providers and is written back. It also covers search results
 * cached under a key made from the query tree, and dictionary names chosen by locale.
 */
package com.zalbera.springcloud.example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.zalbera.springcloud.commonapi.base.entity.BranchSettingInfo;
import com.zalbera.springcloud.commonapi.base.response.Response;
import com.zalbera.springcloud.commonapi.cache.CacheField;
import com.zalbera.springcloud.commonapi.cache.CacheType;
import com.zalbera.springcloud.commonapi.cache.ICacheService;
import com.zalbera.springcloud.commonapi.query.QueryCondition.Operator;
import com.zalbera.springcloud.commonapi.query.QueryTree;
import com.zalbera.springcloud.commonapi.utils.CacheFillingUtils;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * CacheFillingUtils in the started host: @CacheField values from Redis, else from the registered
 * providers, written back to Redis.
 */
public class CacheFillingTest extends ExampleHostTest {

	@Autowired
	ICacheService<String, Object> cacheService;

	/** A caller's view that shows branches by id and the branches of its tenant. */
	public static class BranchView {
		private String branchIds;
		/**
		 * domains gets the branchDomain of each id in branchIds, joined by commas in list order. A
		 * view whose branchIds is "none", the ignoreKeys value, is skipped.
		 */
		@CacheField(keyName = "branchIds", cacheType = CacheType.ENTITYINFO_ALL, mappedClass = BranchSettingInfo.class,
				mappedFieldName = "branchDomain", ignoreKeys = "none")
		private String domains;
		private String tenant;
		/**
		 * associatedFieldName looks the rows up by tenantId instead of id, so tenantBranches gets
		 * the ids of every row of that tenant.
		 */
		@CacheField(keyName = "tenant", cacheType = CacheType.ENTITYINFO_ALL, mappedClass = BranchSettingInfo.class,
				mappedFieldName = "id", associatedFieldName = "tenantId")
		private List<String> tenantBranches;

		public String getBranchIds() {
			return branchIds;
		}

		public void setBranchIds(String branchIds) {
			this.branchIds = branchIds;
		}

		public String getDomains() {
			return domains;
		}

		public void setDomains(String domains) {
			this.domains = domains;
		}

		public String getTenant() {
			return tenant;
		}

		public void setTenant(String tenant) {
			this.tenant = tenant;
		}

		public List<String> getTenantBranches() {
			return tenantBranches;
		}

		public void setTenantBranches(List<String> tenantBranches) {
			this.tenantBranches = tenantBranches;
		}
	}

	@Test
	public void fillsCacheFieldsFromRedisThenProviders() {
		String type = BranchSettingInfo.class.getName();
		BranchView one = new BranchView();
		one.setBranchIds(t + "-1," + t + "-3");
		one.setTenant(t);
		BranchView skipped = new BranchView();
		skipped.setBranchIds("none");
		try {
			// First pass with nothing cached: one gets both domains from the providers, and
			// skipped keeps a null domains.
			CacheFillingUtils.fillingListObject(Arrays.asList(one, skipped), BranchView.class);
			assertEquals("one.example,three.example", one.getDomains());
			assertEquals(Arrays.asList(t + "-1", t + "-2", t + "-3"), sorted(one.getTenantBranches()));
			assertNull(skipped.getDomains());
			// Both lookups are written back: each entity under the class name, an underscore and
			// its id, and the tenant's list under the class name, #tenantId_ and the tenant value.
			assertEquals("one.example", ((BranchSettingInfo) cacheService.get(type + "_" + t + "-1")).getBranchDomain());
			assertEquals(3, ((List) cacheService.get(type + "#tenantId_" + t)).size());

			// Overwrites the cached t-1 entity with another domain; the next fill returning
			// from.redis shows Redis is read before any provider.
			BranchSettingInfo cached = new BranchSettingInfo();
			cached.setId(t + "-1");
			cached.setBranchDomain("from.redis");
			cacheService.set(type + "_" + t + "-1", cached);
			BranchView again = new BranchView();
			again.setBranchIds(t + "-1");
			again.setTenant(t);
			// The field-name array limits the fill to domains, so tenantBranches stays null.
			CacheFillingUtils.fillingListObject(Arrays.asList(again), BranchView.class, new String[] {"domains"});
			assertEquals("from.redis", again.getDomains());
			assertNull(again.getTenantBranches());
			// get by class and get by class name read the same entity keys, so t-1 comes back with
			// its overwritten domain.
			assertEquals("from.redis", CacheFillingUtils.get(BranchSettingInfo.class, t + "-1").getBranchDomain());
			assertEquals("three.example", ((BranchSettingInfo) CacheFillingUtils.get(type, t + "-3")).getBranchDomain());
		} finally {
			// Deletes every key of this type that contains t, so cached entries do not reach other
			// tests.
			cacheService.del(cacheService.keys(type + "*" + t + "*"));
		}
	}

	@Test
	public void searchAnswersFromItsCacheKeyElseTheProvider() {
		// The first search is answered by the provider. Next, a list stored under the class name,
		// @ and getKeyByQueryTree(tree) is returned as it is, though it holds a plain string. A
		// class with no provider gives 404.
		QueryTree tree = new QueryTree().where("tenantId", Operator.EQUAL, t).and("dbType", Operator.EQUAL, 2);
		Response<BranchSettingInfo> rsp = CacheFillingUtils.search(tree, BranchSettingInfo.class);
		assertEquals("three.example", rsp.getPageInfo().getList().get(0).getBranchDomain());
		String key = BranchSettingInfo.class.getName() + "@" + com.zalbera.springcloud.commonapi.utils.EntityUtils.getKeyByQueryTree(tree);
		cacheService.set(key, new java.util.ArrayList<Object>(Arrays.asList("cached")));
		try {
			assertEquals("cached", CacheFillingUtils.search(tree, BranchSettingInfo.class).getPageInfo().getList().get(0));
		} finally {
			cacheService.del(key);
		}
		assertEquals("404", CacheFillingUtils.search(tree, String.class).getServerResult().getResultCode());
	}

	/** A caller's view with a dictionary field. */
	public static class SubjectView {
		private String subject;
		@CacheField(keyName = "subject", cacheType = CacheType.DICTITEM_NAME_TYPE_SUBJECT_VALUE)
		private String subjectName;

		public String getSubject() {
			return subject;
		}

		public void setSubject(String subject) {
			this.subject = subject;
		}

		public String getSubjectName() {
			return subjectName;
		}

		public void setSubjectName(String subjectName) {
			this.subjectName = subjectName;
		}
	}

	@Test
	public void dictionaryNamesFollowTheLocale() {
		// Three dictionary rows for the value t: SUBJECT in zh_CN, SUBJECT in en_US, and a GRADE
		// row that the SUBJECT field must not pick.
		jdbc.update("insert into dict_item (id, dict_value, dict_type_id, lang, dict_name) values (?, ?, 'SUBJECT', 'zh_CN', '数学'), "
				+ "(?, ?, 'SUBJECT', 'en_US', 'Maths'), (?, ?, 'GRADE', 'zh_CN', '一年级')", t + "-1", t, t + "-2", t, t + "-3", t);
		String key = "DICTITEM_NAME_TYPE_SUBJECT_VALUE_" + t;
		try {
			SubjectView view = new SubjectView();
			view.setSubject(t);
			CacheFillingUtils.fillingObject(view, SubjectView.class);
			// With no locale set, the zh_CN name is used and cached under nullzh_CN_ followed by
			// the type-and-value key.
			assertEquals("数学", view.getSubjectName());
			assertEquals("数学", cacheService.get("nullzh_CN_" + key));

			// After setLocale("en_US") the same value gives the English name under its own key.
			// The finally clears the locale, both keys and the rows.
			com.zalbera.springcloud.commonapi.utils.ResourceUtil.setLocale("en_US");
			SubjectView english = new SubjectView();
			english.setSubject(t);
			CacheFillingUtils.fillingObject(english, SubjectView.class);
			assertEquals("Maths", english.getSubjectName());
			assertEquals("Maths", cacheService.get("nullen_US_" + key));
		} finally {
			com.zalbera.springcloud.commonapi.utils.ResourceUtil.clearLocale();
			cacheService.del(Arrays.asList("nullzh_CN_" + key, "nullen_US_" + key));
			jdbc.update("delete from dict_item where id like ?", t + "%");
		}
	}

	static List<String> sorted(List<String> list) {
		// Sorts in place, so the check does not depend on the order in which the cache returns
		// tenant branches.
		java.util.Collections.sort(list);
		return list;
	}
}
