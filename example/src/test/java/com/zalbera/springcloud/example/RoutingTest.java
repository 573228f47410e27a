/*
 * Checks that requests reach the tenant database chosen from branch_setting rows and from the
 * request's tenant or domain, with writes going to the dbType 0 database and reads to the dbType 1
 * one. It also exercises the BranchSettingService helpers that work on a table named at run time
 * and that create a tenant login and schema. The tenant databases and roles, such as tenanta_0
 * with role tenanta, must already exist on the local PostgreSQL server. Rows added to
 * branch_setting become data sources only after setBransettingInfo reloads them, so each routing
 * test adds its rows first and reloads before sending requests.
 */
package com.zalbera.springcloud.example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.zalbera.springcloud.commonapi.base.entity.BranchSettingInfo;
import com.zalbera.springcloud.commonapi.query.OrderMethod;
import com.zalbera.springcloud.commonapi.query.QueryCondition.Operator;
import com.zalbera.springcloud.commonapi.query.QueryTree;
import com.zalbera.springcloud.commonapi.utils.ThreadLocalHelper;
import com.zalbera.springcloud.datasource.db.service.BranchSettingService;
import com.zalbera.springcloud.datasource.druid.ReadWriteDataSourceDecision;
import com.zalbera.springcloud.datasource.route.DataSourceHolder;
import com.zalbera.springcloud.datasource.route.DynamicLoadBeanUtils;
import com.zalbera.springcloud.datasource.util.BranchCodeUtil;

import java.io.File;
import java.lang.management.ManagementFactory;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.context.embedded.LocalServerPort;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.jdbc.datasource.DriverManagerDataSource;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.web.client.ResourceAccessException;

/**
 * Tenant data-source routing with the read/write split over the tenant databases of
 * scripts/services.sh, and the branch-setting table service.
 */
public class RoutingTest extends ExampleHostTest {

	@Autowired
	DynamicLoadBeanUtils dynamicLoadBeanUtils;

	@Autowired
	BranchSettingService branchSettingService;

	@LocalServerPort
	int port;

	/**
	 * Connects straight to a tenant database, bypassing the host's routing; the role's password
	 * equals its name, as branch stores it.
	 */
	static JdbcTemplate tenantDb(String role, String db) {
		return new JdbcTemplate(new DriverManagerDataSource("jdbc:postgresql://127.0.0.1:5432/" + db, role, role));
	}

	/**
	 * Like post, but takes a full url and an optional Tenant-Id header; a null tenant sends no
	 * header.
	 */
	Map<String, Object> postAs(String url, String tenant, String body) {
		HttpHeaders headers = new HttpHeaders();
		headers.setContentType(MediaType.APPLICATION_JSON_UTF8);
		if (null != tenant) {
			headers.add("Tenant-Id", tenant);
		}
		return rest.postForObject(url, new HttpEntity<String>(body, headers), Map.class);
	}

	@Test
	public void requestsGoToTheirTenantsDatabasesWithReadsOnTheReadSource() {
		branch("-a0", "a.tenant.example", "tenanta", "tenanta_0", 0);
		branch("-a1", "a.tenant.example", "tenanta", "tenanta_1", 1);
		branch("-b0", "127.0.0.1", "tenantb", "tenantb_0", 0);
		post("add", BRANCH, "{\"id\":\"" + t + "-n\",\"tenantId\":\"" + t + "\",\"status\":\"1\",\"dbUser\":\"" + t + "\",\"dbType\":0}");
		dynamicLoadBeanUtils.setBransettingInfo();
		// Each row is registered as ds_, its db user, an underscore and its dbType, so a1 becomes
		// ds_tenanta_1 and the row without dbName becomes ds_ plus t plus _0.
		assertTrue(DynamicLoadBeanUtils.getRegisteredDataSource().containsAll(Arrays.asList("ds_tenanta_0", "ds_tenanta_1", "ds_tenantb_0", "ds_" + t + "_0")));

		JdbcTemplate a0 = tenantDb("tenanta", "tenanta_0");
		JdbcTemplate a1 = tenantDb("tenanta", "tenanta_1");
		JdbcTemplate b0 = tenantDb("tenantb", "tenantb_0");
		String micro = "/common/micro/";
		try {
			// The header is TenantA in mixed case, yet the write lands in tenanta_0 and not the
			// read database, so tenant matching ignores case.
			postAs(micro + "add?className=" + BRANCH, "TenantA", "{\"id\":\"" + t + "-w\",\"tenantId\":\"" + t + "\"}");
			assertEquals(1, (int) a0.queryForObject("select count(*) from branch_setting where id = ?", Integer.class, t + "-w"));
			assertEquals(0, (int) a1.queryForObject("select count(*) from branch_setting where id = ?", Integer.class, t + "-w"));

			// A row only in the read database; a search that finds it and nothing else, not even
			// t-w, shows the read went to tenanta_1.
			a1.update("insert into branch_setting (id, tenant_id) values (?, ?)", t + "-r", t);
			String byTenant = "{\"conditions\":[{\"fieldName\":\"tenantId\",\"operator\":\"EQUAL\",\"fieldValues\":[\"" + t + "\"]}]}";
			List<Map> read = (List<Map>) ((Map) postAs(micro + "search?className=" + BRANCH, "tenanta", byTenant).get("pageInfo")).get("list");
			assertEquals(t + "-r", read.get(0).get("id"));
			assertEquals(1, read.size());

			postAs("http://127.0.0.1:" + port + "/branchSetting/add", null, "{\"id\":\"" + t + "-d\",\"tenantId\":\"" + t + "\"}");
			assertEquals(1, (int) b0.queryForObject("select count(*) from branch_setting where id = ?", Integer.class, t + "-d"));
			// A relative URL goes to localhost, which matches no row, so the write falls back to
			// the default database and clean removes it.
			postAs("/branchSetting/add", null, "{\"id\":\"" + t + "-x\",\"tenantId\":\"" + t + "\"}");
			assertEquals(1, (int) jdbc.queryForObject("select count(*) from branch_setting where id = ?", Integer.class, t + "-x"));
		} finally {
			// The base class cleans only the default database, so each tenant database is cleared
			// here.
			for (JdbcTemplate db : Arrays.asList(a0, a1, b0)) {
				db.update("delete from branch_setting where tenant_id = ?", t);
			}
		}

		// With a tenant on the thread, getBranchCode returns it upper-cased, both after reset and
		// after markRead.
		ThreadLocalHelper.put("Tenant-Id", "tenanta");
		ReadWriteDataSourceDecision.reset();
		try {
			assertEquals("TENANTA", BranchCodeUtil.getBranchCode("a.tenant.example"));
			ReadWriteDataSourceDecision.markRead();
			assertEquals("TENANTA", BranchCodeUtil.getBranchCode("a.tenant.example"));
		} finally {
			ThreadLocalHelper.clearValue("Tenant-Id");
		}
		// With no tenant, the request domain picks the source, here tenanta's write source.
		ThreadLocalHelper.put("REQ_DOMAIN", "a.tenant.example");
		try {
			assertEquals("ds_tenanta_0", dynamicLoadBeanUtils.getDataSourceByHttpRequest());
		} finally {
			ThreadLocalHelper.clearValue("REQ_DOMAIN");
		}
		// Two active rows carry this domain, t-a0 and t-a1, and both use db user tenanta.
		List<BranchSettingInfo> byDomain = branchSettingService.queryBranchSettingByExample(active("a.tenant.example"));
		assertEquals(2, byDomain.size());
		assertEquals("tenanta", byDomain.get(0).getDbUser());
	}

	/** A host started with tenanta's row in branch_setting routes its first request to tenanta's database. */
	@Test
	public void tenantRowsPresentAtStartAreLoadedBeforeTheHostServes() throws Exception {
		// Written before the second host starts, so the host must read it at startup.
		branch("-a0", "a.tenant.example", "tenanta", "tenanta_0", 0);
		int free;
		// Binding port 0 picks a free port, which is released when the socket closes so the child
		// host can take it.
		try (ServerSocket socket = new ServerSocket(0)) {
			free = socket.getLocalPort();
		}
		// Rebuilds this JVM's classpath without any entry ending in test-classes, removing the
		// entry and its trailing separator.
		List<String> command = new ArrayList<String>(Arrays.asList(System.getProperty("java.home") + "/bin/java", "-cp",
				System.getProperty("java.class.path").replaceAll("[^" + File.pathSeparator + "]*test-classes" + File.pathSeparator + "?", "")));
		// Same JVM arguments as this test's JVM.
		command.addAll(ManagementFactory.getRuntimeMXBean().getInputArguments());
		command.addAll(Arrays.asList(ExampleApplication.class.getName(), "--server.port=" + free));
		Process host = new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(new File("target/started-host.log")).start();
		JdbcTemplate a0 = tenantDb("tenanta", "tenanta_0");
		try {
			Map<String, Object> added = null;
			// Polls up to 240 times, 500 ms apart, which is about two minutes, until an answer
			// arrives or the process exits; a refused connection means the host is not listening
			// yet.
			for (int i = 0; i < 240 && null == added && host.isAlive(); i++) {
				try {
					added = postAs("http://127.0.0.1:" + free + "/common/micro/add?className=" + BRANCH, "tenanta", "{\"id\":\"" + t + "-s\",\"tenantId\":\"" + t + "\"}");
				} catch (ResourceAccessException notYet) {
					Thread.sleep(500);
				}
			}
			// If the host died or never answered, added stays null and entity throws
			// NullPointerException, failing the test.
			assertEquals(t + "-s", ((Map) entity(added)).get("id"));
			assertEquals(1, (int) a0.queryForObject("select count(*) from branch_setting where id = ?", Integer.class, t + "-s"));
		} finally {
			// Stops the child host even when an assertion failed.
			host.destroy();
			a0.update("delete from branch_setting where tenant_id = ?", t);
		}
	}

	/**
	 * Probe for active rows, status 1, of one domain.
	 */
	static BranchSettingInfo active(String domain) {
		BranchSettingInfo probe = new BranchSettingInfo();
		probe.setStatus("1");
		probe.setBranchDomain(domain);
		return probe;
	}

	@Test
	public void dataSourceNamesFollowHolderTenantAndReadChoice() {
		// A db user with no rows gets read index 0.
		assertEquals(Integer.valueOf(0), dynamicLoadBeanUtils.getSlaveDbIndex("nobody"));
		// setCustomerType lower-cases the value and prefixes ds_ unless it already starts with
		// lower-case ds_: Branch9 becomes ds_branch9, ds_Y becomes ds_y and DS_X becomes ds_ds_x.
		DataSourceHolder.setCustomerType("Branch9");
		try {
			assertEquals("ds_branch9", DataSourceHolder.getCustomerType());
			ReadWriteDataSourceDecision.markRead();
			// In read mode the holder's name gets the read index appended, _0 here.
			assertEquals("ds_branch9_0", dynamicLoadBeanUtils.getDataSourceByHttpRequest());
			DataSourceHolder.setCustomerType("ds_Y");
			assertEquals("ds_y", DataSourceHolder.getCustomerType());
			DataSourceHolder.setCustomerType("DS_X");
			assertEquals("ds_ds_x", DataSourceHolder.getCustomerType());
		} finally {
			DataSourceHolder.clearCustomerType();
		}
		// With the holder cleared and no tenant or domain on the thread, no data source is chosen.
		assertNull(dynamicLoadBeanUtils.getDataSourceByHttpRequest());
		// A branch code maps to ds_, the code and _0.
		assertEquals("ds_t7_0", dynamicLoadBeanUtils.getDataSourceByBranchCode("t7"));
	}

	@Test
	public void tableServiceWorksOnATableNamedAtRunTime() {
		// The table is named by a string, and rows are maps from column name to value.
		String table = "branch_setting";
		Map<String, Object> row = new HashMap<String, Object>();
		row.put("id", t + "-9");
		row.put("tenant_id", t);
		row.put("db_type", 9);
		branchSettingService.insertTableRecord(table, new String[] {"id", "tenant_id", "db_type"}, row);
		Map<String, Object> other = new HashMap<String, Object>(row);
		other.put("id", t + "-8");
		other.put("db_type", 8);
		branchSettingService.batchInsertTableRecord(table, new String[] {"id", "tenant_id", "db_type"}, Arrays.asList(other));

		// IN 8, 9, 0 matches t-9, t-8 and setup row t-1; ordered by db_type DESC and cut to page 1
		// of size 2, that leaves t-9 then t-8.
		QueryTree mine = new QueryTree().where("tenant_id", Operator.EQUAL, t).and("db_type", Operator.IN, 8, 9, 0)
				.orderBy("db_type", OrderMethod.Method.DESC).page(1, 2);
		// 5: all five rows of t have a db_type, and the OR branch adds no new row.
		assertEquals(Long.valueOf(5), branchSettingService.getTableRecordCount(table, new QueryTree().where("tenant_id", Operator.EQUAL, t)
				.and("db_type", Operator.IS_NOT_NULL).or("id", Operator.FUZZY_MATCH, t + "-8")));
		// Only the named columns come back, so each row map has 2 entries.
		List<Map<String, Object>> rows = branchSettingService.queryTableRecordForList(table, mine, "id", "db_type");
		assertEquals(2, rows.size());
		assertEquals(t + "-9", rows.get(0).get("id"));
		assertEquals(2, rows.get(0).size());

		Map<String, Object> data = new HashMap<String, Object>();
		// A value with a single quote must be stored unchanged.
		data.put("db_name", "o'db");
		branchSettingService.updateTableRecord(table, new String[] {"db_name"}, data, new QueryTree().where("id", Operator.EQUAL, t + "-8"));
		assertEquals("o'db", jdbc.queryForObject("select db_name from branch_setting where id = ?", String.class, t + "-8"));
		// Deletes the db_type 8 and 9 rows and keeps the three setup rows, hence 3.
		branchSettingService.deleteTableRecord(table, new QueryTree().where("tenant_id", Operator.EQUAL, t).and("db_type", Operator.GREATER_EQUAL, 8));
		assertEquals(Long.valueOf(3), branchSettingService.getTableRecordCount(table, new QueryTree().where("tenant_id", Operator.EQUAL, t)));
		assertTrue(branchSettingService.getCurrentTimeStr().getResponseEntity().matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
	}

	@Test
	public void installedTenantGetsItsLoginAndStorage() {
		// Only db user and password are set, and both the login and its schema take the name t.
		BranchSettingInfo tenant = new BranchSettingInfo();
		tenant.setDbUser(t);
		tenant.setDbPwd("pw" + t);
		try {
			// The login is created first, then its storage; the login's own connection must then
			// see a branch_setting table of its own.
			branchSettingService.insertDBUser(tenant);
			branchSettingService.installDataBase(tenant);
			JdbcTemplate own = new JdbcTemplate(new DriverManagerDataSource("jdbc:postgresql://127.0.0.1:5432/twcloud", t, "pw" + t));
			own.update("insert into branch_setting (id) values ('mine')");
			// The new login sees its own branch_setting with one row, while the default connection
			// has no such row, so the table resolves to the login's schema.
			assertEquals(1, (int) own.queryForObject("select count(*) from branch_setting", Integer.class));
			assertEquals(0, (int) jdbc.queryForObject("select count(*) from branch_setting where id = 'mine'", Integer.class));
		} finally {
			// The schema is dropped with cascade before the role, since PostgreSQL will not drop a
			// role that still owns objects.
			jdbc.execute("drop schema if exists " + t + " cascade");
			jdbc.execute("drop role if exists " + t);
		}
	}
}
