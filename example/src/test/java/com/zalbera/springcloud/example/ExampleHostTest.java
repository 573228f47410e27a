/*
 * Base of the integration tests: it starts the example application on a random port and gives
 * subclasses a REST client and a JdbcTemplate on the host's default database. It adds helpers that
 * post JSON to the generic /common/micro endpoints and pick fields out of the generic response
 * map. Before each test it creates the tables and sequence the tests use, if they are missing, and
 * adds three branch_setting rows for the run's tenant t. After each test it deletes the
 * branch_setting rows of t from the default database only.
 */
package com.zalbera.springcloud.example;

import com.zalbera.springcloud.commonapi.base.entity.BranchSettingInfo;

import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.test.context.junit4.SpringRunner;

/**
 * The example host started on a port, with rows of this run in branch_setting.
 */
@RunWith(SpringRunner.class)
@SpringBootTest(classes = ExampleApplication.class, webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
public abstract class ExampleHostTest {

	/**
	 * Fully qualified class name, sent as className to choose the entity on the generic endpoints.
	 */
	static final String BRANCH = BranchSettingInfo.class.getName();

	@Autowired
	TestRestTemplate rest;

	@Autowired
	JdbcTemplate jdbc;

	/** A tenant id of this run, so rows of other runs do not count. */
	final String t = "t" + System.nanoTime();

	/** POSTs JSON to /common/micro/op for className, or to the path op when className is null. */
	Map<String, Object> post(String op, String className, String body) {
		HttpHeaders headers = new HttpHeaders();
		headers.setContentType(MediaType.APPLICATION_JSON_UTF8);
		String url = null == className ? op : "/common/micro/" + op + "?className=" + className;
		return rest.postForObject(url, new HttpEntity<String>(body, headers), Map.class);
	}

	static Object entity(Map<String, Object> rsp) {
		return rsp.get("responseEntity");
	}

	static String code(Map<String, Object> rsp) {
		// The response JSON nests fields as serverResult.resultCode, pageInfo.list and
		// responseEntity; these helpers throw NullPointerException when serverResult or pageInfo
		// is absent.
		return (String) ((Map) rsp.get("serverResult")).get("resultCode");
	}

	static List<Map<String, Object>> list(Map<String, Object> rsp) {
		return (List<Map<String, Object>>) ((Map) rsp.get("pageInfo")).get("list");
	}

	String tenantIs(String extra) {
		// extra is spliced in after the first condition, so it must start with a comma;
		// tenantIs("") gives a single EQUAL condition on tenantId.
		return "{\"conditions\":[{\"fieldName\":\"tenantId\",\"operator\":\"EQUAL\",\"fieldValues\":[\"" + t + "\"]}" + extra + "]}";
	}

	/** Adds an active branch_setting row of this run for a tenant database on this machine. */
	void branch(String id, String domain, String user, String db, int type) {
		// Ids are t plus the suffix, so -a0 gives t-a0, and the database password equals the user
		// name.
		post("add", BRANCH, "{\"id\":\"" + t + id + "\",\"tenantId\":\"" + t + "\",\"branchDomain\":\"" + domain + "\",\"status\":\"1\","
				+ "\"dbUser\":\"" + user + "\",\"dbPwd\":\"" + user + "\",\"dbIp\":\"127.0.0.1\",\"dbName\":\"" + db + "\",\"dbType\":" + type + "}");
	}

	@Before
	public void rows() {
		jdbc.execute("create table if not exists example_doc (id varchar(64) primary key, owner_id varchar(64), created timestamp default now())");
		jdbc.execute("create table if not exists example_note (id varchar(64) primary key, text varchar(64))");
		jdbc.execute("create sequence if not exists example_code_seq");
		jdbc.execute("create table if not exists org_edu (id varchar(64) primary key, tenant_id varchar(64), syn_code varchar(64), parent_org_id varchar(64))");
		jdbc.execute("create table if not exists user_login_info (id varchar(64) primary key, org_id varchar(64))");
		jdbc.execute("create table if not exists dict_item (id varchar(64) primary key, dict_value varchar(64), dict_type_id varchar(64), lang varchar(16), dict_name varchar(64))");
		jdbc.execute("create table if not exists example_code (code varchar(64) primary key, name varchar(64))");
		// t-1 is active with dbType 0 and a domain, t-2 is active with dbType 1 and no domain, and
		// t-3 is inactive with dbType 2 and a domain; subclass counts start from these three.
		post("add", BRANCH, "{\"id\":\"" + t + "-1\",\"tenantId\":\"" + t + "\",\"branchDomain\":\"one.example\",\"status\":\"1\",\"dbType\":0}");
		post("batchAdd", BRANCH, "[{\"id\":\"" + t + "-2\",\"tenantId\":\"" + t + "\",\"status\":\"1\",\"dbType\":1},"
				+ "{\"id\":\"" + t + "-3\",\"tenantId\":\"" + t + "\",\"branchDomain\":\"three.example\",\"status\":\"0\",\"dbType\":2}]");
	}

	@After
	public void clean() {
		// Rows routed to tenant databases are not touched here, so tests that write there clean
		// them up themselves.
		jdbc.update("delete from branch_setting where tenant_id = ?", t);
	}
}
