/*
 * Starts a second, non-web Spring context holding only placeholder, Jackson, message-converter and
 * Feign configuration plus two Feign clients. The example.data-service.url property points these
 * clients at the host that the base class started on its random port. The tests check that the
 * custom contract and targeter replace the defaults and that generic and per-entity client calls
 * round-trip over HTTP. They also check that a tenant id put in the calling thread's
 * ThreadLocalHelper travels with a call, so the host writes to that tenant's database. The caller
 * context is built before each test and closed after it.
 */
package com.zalbera.springcloud.example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.zalbera.springcloud.commonapi.base.entity.BranchSettingInfo;
import com.zalbera.springcloud.commonapi.base.response.Response;
import com.zalbera.springcloud.commonapi.query.QueryCondition.Operator;
import com.zalbera.springcloud.commonapi.query.QueryTree;
import com.zalbera.springcloud.commonapi.utils.ThreadLocalHelper;
import com.zalbera.springcloud.datasource.route.DynamicLoadBeanUtils;
import com.zalbera.springcloud.example.client.BranchSettingClient;
import com.zalbera.springcloud.example.client.CommonMicroClient;

import feign.Contract;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.ImportAutoConfiguration;
import org.springframework.boot.autoconfigure.context.PropertyPlaceholderAutoConfiguration;
import org.springframework.boot.autoconfigure.jackson.JacksonAutoConfiguration;
import org.springframework.boot.autoconfigure.web.HttpMessageConvertersAutoConfiguration;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.boot.context.embedded.LocalServerPort;
import org.springframework.boot.test.context.TestConfiguration;
import org.springframework.cloud.netflix.feign.CustomFeignAutoConfiguration;
import org.springframework.cloud.netflix.feign.EnableFeignClients;
import org.springframework.cloud.netflix.feign.FeignAutoConfiguration;
import org.springframework.cloud.netflix.feign.support.CustomSpringMvcContract;
import org.springframework.context.ConfigurableApplicationContext;

/**
 * The host's Feign clients, in a caller's own (non-web) context, calling the started host over
 * HTTP with this code's Feign customisation.
 */
public class FeignClientsTest extends ExampleHostTest {

	/**
	 * Limits the caller context to these auto-configurations and the two clients named below.
	 */
	@TestConfiguration
	@ImportAutoConfiguration({PropertyPlaceholderAutoConfiguration.class, JacksonAutoConfiguration.class,
			HttpMessageConvertersAutoConfiguration.class, FeignAutoConfiguration.class, CustomFeignAutoConfiguration.class})
	@EnableFeignClients(clients = {CommonMicroClient.class, BranchSettingClient.class})
	static class Caller {
	}

	/**
	 * Port of the host; the caller's url property is built from it.
	 */
	@LocalServerPort
	int port;

	@Autowired
	DynamicLoadBeanUtils dynamicLoadBeanUtils;

	ConfigurableApplicationContext caller;

	@Before
	public void caller() {
		// web(false) keeps the caller from starting a server of its own.
		caller = new SpringApplicationBuilder(Caller.class).web(false).bannerMode(org.springframework.boot.Banner.Mode.OFF)
				.run("--example.data-service.url=http://127.0.0.1:" + port);
	}

	@After
	public void close() {
		caller.close();
	}

	@Test
	public void customContractAndTargeterAreInForce() {
		assertTrue(caller.getBean(Contract.class) instanceof CustomSpringMvcContract);
		// Checked by simple name.
		assertEquals("CustomHystrixTargeter", caller.getBean("feignTargeter").getClass().getSimpleName());
	}

	@Test
	public void commonMicroCallsOverHttp() {
		CommonMicroClient client = caller.getBean(CommonMicroClient.class);
		// Server time in the form yyyy-MM-dd HH:mm:ss.
		assertTrue(client.getCurrentTimeStr().getResponseEntity().matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
		Map<String, Object> row = new HashMap<String, Object>();
		row.put("id", t + "-f");
		row.put("tenantId", t);
		// Entities travel as plain maps here, and className BRANCH tells the host which entity
		// they are.
		assertEquals(t + "-f", ((Map) client.add(row, BRANCH).getResponseEntity()).get("id"));
		QueryTree mine = new QueryTree().where("tenantId", Operator.EQUAL, t).and("branchDomain", Operator.IS_NULL);
		// 2 is setup row t-2, which has no domain, plus t-f.
		assertEquals(2, (int) client.countByQueryTree(mine, BRANCH).getResponseEntity());
		// DESC on id puts t-f before t-2, since f sorts after 2.
		List<Object> found = client.search(mine.orderBy("id", com.zalbera.springcloud.commonapi.query.OrderMethod.Method.DESC), BRANCH).getPageInfo().getList();
		assertEquals(t + "-f", ((Map) found.get(0)).get("id"));
		// Counts rows matching both id and tenantId of row, so 1.
		assertEquals(1, (int) client.countByEntity(row, BRANCH).getResponseEntity());
		client.deleteByQueryTree(new QueryTree().where("id", Operator.EQUAL, t + "-f"), BRANCH);
		// After t-f is deleted, only the three setup rows remain.
		assertEquals(3, (int) client.countByEntity(java.util.Collections.singletonMap("tenantId", t), BRANCH).getResponseEntity());
	}

	@Test
	public void classLevelPathReachesThePerEntityEndpoints() {
		BranchSettingClient client = caller.getBean(BranchSettingClient.class);
		BranchSettingInfo info = new BranchSettingInfo();
		info.setId(t + "-g");
		info.setTenantId(t);
		assertEquals(t + "-g", client.add(info).getResponseEntity().getId());
		assertEquals(t, client.get(t + "-g").getResponseEntity().getTenantId());
		// page(1, 2, true) returns at most 2 rows, while total counts all 4 rows of t: the three
		// setup rows plus t-g.
		Response<BranchSettingInfo> page = client.search(new QueryTree().where("tenantId", Operator.EQUAL, t).page(1, 2, true));
		assertEquals(4, page.getPageInfo().getTotal());
		client.delete(t + "-g");
		// get of a missing id answers with a null entity rather than failing.
		assertEquals(null, client.get(t + "-g").getResponseEntity());
	}

	@Test
	public void tenantOfTheThreadReachesTheDataService() {
		// Registers tenanta's write database as row t-a0, then reloads the host's data-source
		// registry so the row takes effect.
		branch("-a0", "a.tenant.example", "tenanta", "tenanta_0", 0);
		dynamicLoadBeanUtils.setBransettingInfo();
		Map<String, Object> row = new HashMap<String, Object>();
		row.put("id", t + "-h");
		row.put("tenantId", t);
		// The tenant is set only on the caller's thread; the insert landing in tenanta_0 shows it
		// reached the host.
		ThreadLocalHelper.put("Tenant-Id", "tenanta");
		try {
			caller.getBean(CommonMicroClient.class).add(row, BRANCH);
		} finally {
			// Cleared in finally so the value does not leak to later work on this thread.
			ThreadLocalHelper.clearValue("Tenant-Id");
		}
		org.springframework.jdbc.core.JdbcTemplate a0 = RoutingTest.tenantDb("tenanta", "tenanta_0");
		assertEquals(1, (int) a0.queryForObject("select count(*) from branch_setting where id = ?", Integer.class, t + "-h"));
		a0.update("delete from branch_setting where id = ?", t + "-h");
		// The default database must not hold the row.
		assertEquals(0, (int) jdbc.queryForObject("select count(*) from branch_setting where id = ?", Integer.class, t + "-h"));
	}
}
