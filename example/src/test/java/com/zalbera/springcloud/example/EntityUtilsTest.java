/*
 * Exercises the static EntityUtils helpers, which call the host's generic entity endpoints and
 * hand back entities of the class the caller passed. It also covers CommonUtils lookups of
 * database time and of tenant and branch from the organisation tree. Rows are scoped to the run's
 * tenant t, and the three branch_setting rows added in the base class's setup count toward every
 * total here. The refusal test pins the result code each bad input yields. The last test sends a
 * remote error body through a Feign call and expects it back as that code's message.
 */
package com.zalbera.springcloud.example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.zalbera.springcloud.commonapi.base.entity.BranchSettingInfo;
import com.zalbera.springcloud.commonapi.base.response.Response;
import com.zalbera.springcloud.commonapi.query.QueryCondition.Operator;
import com.zalbera.springcloud.commonapi.query.QueryTree;
import com.zalbera.springcloud.commonapi.utils.CommonUtils;
import com.zalbera.springcloud.commonapi.utils.EntityUtils;

import java.util.Arrays;
import java.util.Map;

import javax.persistence.Table;

import org.junit.Test;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;

/**
 * EntityUtils over the ICommonMicroApi that supports the class (in the host: CommonMicroController),
 * CommonUtils.getDBTimeStr, and the error handler's Feign path.
 */
public class EntityUtilsTest extends ExampleHostTest {

	/**
	 * Its table name has no table created for it, and the refusal test expects 404 or a count of
	 * -1 for it.
	 */
	@Table(name = "nowhere")
	static class Unsupported {
	}

	static BranchSettingInfo branch(String id, String domain) {
		BranchSettingInfo info = new BranchSettingInfo();
		info.setId(id);
		info.setBranchDomain(domain);
		return info;
	}

	/**
	 * Every row this run adds carries tenantId t, so this tree limits counts and searches to them.
	 */
	QueryTree mine() {
		return new QueryTree().where("tenantId", Operator.EQUAL, t);
	}

	@Test
	public void entityCallsGiveEntitiesOfTheCallersClass() {
		BranchSettingInfo added = branch(t + "-7", "seven.example");
		added.setTenantId(t);
		Response<BranchSettingInfo> rsp = EntityUtils.add(added);
		assertEquals("seven.example", rsp.getResponseEntity().getBranchDomain());
		BranchSettingInfo eight = branch(t + "-8", null);
		eight.setTenantId(t);
		assertEquals(1, EntityUtils.batchAdd(Arrays.<Object>asList(eight)).getPageInfo().getList().size());
		// 5 is the three setup rows plus t-7 and t-8.
		assertEquals(5, EntityUtils.countByQueryTree(mine(), BranchSettingInfo.class));
		BranchSettingInfo probe = new BranchSettingInfo();
		probe.setTenantId(t);
		assertEquals(5, EntityUtils.countByEntity(probe));

		EntityUtils.update(branch(t + "-8", "eight.example"));
		EntityUtils.batchUpdate(Arrays.<Object>asList(branch(t + "-7", "seven.changed")));
		BranchSettingInfo status = new BranchSettingInfo();
		status.setStatus("9");
		// Sets status 9 only where the domain contains changed, which after the batch update is
		// t-7 alone.
		EntityUtils.updateByQueryTree(status, mine().and("branchDomain", Operator.FUZZY_MATCH, "changed"));
		Response<BranchSettingInfo> found = EntityUtils.search(mine().and("status", Operator.EQUAL, "9"), BranchSettingInfo.class);
		assertEquals(t + "-7", found.getPageInfo().getList().get(0).getId());
		assertTrue(found.getPageInfo().getList().get(0) instanceof BranchSettingInfo);

		// Removes t-7 by key, t-8 by entity and the dbType 2 setup row t-3 by tree, leaving t-1
		// and t-2, hence 2.
		EntityUtils.delete(t + "-7", BranchSettingInfo.class);
		EntityUtils.deleteByEntity(branch(t + "-8", null));
		EntityUtils.deleteByQueryTree(mine().and("dbType", Operator.EQUAL, 2), BranchSettingInfo.class);
		assertEquals(2, EntityUtils.countByQueryTree(mine(), BranchSettingInfo.class));
		// Compares the first 10 characters, the YYYY-MM-DD part, of the database time string with
		// PostgreSQL's now().
		assertEquals(jdbc.queryForObject("select to_char(now(), 'YYYY-MM-DD')", String.class), CommonUtils.getDBTimeStr().substring(0, 10));
	}

	@Test
	public void tenantAndBranchComeFromTheOrganisationTree() {
		// A root org holding tenant T9 and branch code B9, and a child with neither whose parent
		// is the root, so the values must be found by walking up.
		jdbc.update("insert into org_edu (id, tenant_id, syn_code, parent_org_id) values (?, 'T9', 'B9', '0'), (?, null, null, ?)",
				t + "-root", t + "-child", t + "-root");
		jdbc.update("insert into user_login_info (id, org_id) values (?, ?)", t + "-user", t + "-child");
		try {
			com.zalbera.springcloud.commonapi.base.entity.MessageInfo byUser = new com.zalbera.springcloud.commonapi.base.entity.MessageInfo();
			// With only a user id, the lookup goes from the user to the child org and then up to
			// the root.
			CommonUtils.setTenantIdBranchCode(byUser, null, t + "-user");
			assertEquals("T9", byUser.getTenantId());
			assertEquals("B9", byUser.getBranchCode());
			com.zalbera.springcloud.commonapi.base.entity.MessageInfo byOrg = new com.zalbera.springcloud.commonapi.base.entity.MessageInfo();
			byOrg.setTenantId("own");
			byOrg.setOrgId(t + "-child");
			// A tenant already set is expected to be kept, and the branch code left null.
			CommonUtils.setTenantIdBranchCode(byOrg, null, null);
			assertEquals("own", byOrg.getTenantId());
			assertEquals(null, byOrg.getBranchCode());
		} finally {
			jdbc.update("delete from org_edu where id like ?", t + "%");
			jdbc.update("delete from user_login_info where id like ?", t + "%");
		}
	}

	@Test
	public void refusedCalls() {
		// A null entity or list gives 10000, and an object whose class maps to no served table
		// gives 404.
		assertEquals("10000", EntityUtils.add(null).getServerResult().getResultCode());
		assertEquals("10000", EntityUtils.batchAdd(null).getServerResult().getResultCode());
		assertEquals("404", EntityUtils.add("no table").getServerResult().getResultCode());
		assertEquals("404", EntityUtils.update(new Unsupported()).getServerResult().getResultCode());
		// An empty tree on delete or update is refused with 10000, as is deleteByQueryTree given
		// no class.
		assertEquals("10000", EntityUtils.deleteByQueryTree(new QueryTree(), BranchSettingInfo.class).getServerResult().getResultCode());
		assertEquals("10000", EntityUtils.deleteByQueryTree(mine()).getServerResult().getResultCode());
		assertEquals("10000", EntityUtils.updateByQueryTree(branch(null, "x"), new QueryTree()).getServerResult().getResultCode());
		// count signals refusal with -1 rather than a result code.
		assertEquals(-1, EntityUtils.countByQueryTree(mine(), Unsupported.class));
		assertEquals("404", EntityUtils.search(mine(), Unsupported.class).getServerResult().getResultCode());
	}

	@Test
	public void feignErrorBodiesReachTheErrorHandler() {
		HttpHeaders headers = new HttpHeaders();
		headers.setContentType(MediaType.APPLICATION_JSON_UTF8);
		// The endpoint calls a remote that answers HTTP 500 with resultCode 4210, and the host's
		// response is expected to carry that code and its configured message.
		Map<String, Object> json = rest.postForObject("/test/feign-error/4210", new HttpEntity<String>("{}", headers), Map.class);
		assertEquals("4210", ((Map) json.get("serverResult")).get("resultCode"));
		assertEquals("您的账号已在其他地方登录，请重新登录", ((Map) json.get("serverResult")).get("resultMessage"));
		// A plain GET of code 4211; only the presence of that code's message in the body is
		// checked.
		assertTrue(rest.getForObject("/test/feign-error/4211", String.class).contains("您的登录账号信息为空，请联系管理员"));
	}
}
