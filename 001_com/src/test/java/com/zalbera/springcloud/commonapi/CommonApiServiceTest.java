/*
 * Starts the whole service on a random port and drives it over HTTP with TestRestTemplate. It
 * checks the message pages, how errors are answered, and the locale of each request. get sends GET
 * requests, json sends POST requests with an empty JSON object, and resultCode pulls the code out
 * of the serverResult block of a JSON reply. The tests share only the started application, so each
 * one stands alone.
 */
package com.zalbera.springcloud.commonapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.zalbera.springcloud.commonapi.utils.ResourceUtil;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.test.context.junit4.SpringRunner;

/**
 * The common API service started on a port: message pages, global error handling, error
 * attributes and the language interceptor.
 */
@RunWith(SpringRunner.class)
@SpringBootTest(classes = TwSpringCloudCommonApiApplication.class, webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
public class CommonApiServiceTest {

	@Autowired
	private TestRestTemplate rest;

	private ResponseEntity<String> get(String url, HttpHeaders headers) {
		return rest.exchange(url, HttpMethod.GET, new HttpEntity<Void>(headers), String.class);
	}

	/**
	 * Posting "{}" as JSON makes error replies come back in their JSON form, read here as a map.
	 */
	private ResponseEntity<Map> json(String url) {
		HttpHeaders headers = new HttpHeaders();
		headers.setContentType(MediaType.APPLICATION_JSON_UTF8);
		return rest.exchange(url, HttpMethod.POST, new HttpEntity<String>("{}", headers), Map.class);
	}

	/**
	 * Expects a serverResult object in the body; String.valueOf turns a missing code into "null",
	 * which the 5000 case relies on.
	 */
	private static String resultCode(ResponseEntity<Map> rsp) {
		return String.valueOf(((Map) rsp.getBody().get("serverResult")).get("resultCode"));
	}

	@Test
	public void messagePagesShowTheirTipAndKeepTheLoginUrl() {
		// Each message page shows its own tip text; the noright page also names the path that was
		// refused.
		assertTrue(get("/common/msg/nopage", null).getBody().contains("您还没有配置任何显示页面"));
		assertTrue(get("/common/msg/appforbidden", null).getBody().contains("应用权限受限制"));
		assertTrue(get("/common/msg/noorg", null).getBody().contains("没有绑定正确的机构"));
		assertTrue(get("/common/msg/error", null).getBody().contains("登录异常"));
		assertTrue(get("/common/msg/noright", null).getBody().contains("您没有[/common/msg/noright]的访问权限"));

		// With no login cookie, the loginUrl parameter comes back in a logOutUrl cookie.
		ResponseEntity<String> rsp = get("/common/msg/nopage?loginUrl=http://login.example/in", null);
		assertEquals("logOutUrl=http://login.example/in; Path=/", rsp.getHeaders().getFirst("Set-Cookie"));
		HttpHeaders cookie = new HttpHeaders();
		// When a CURRENT_LOGIN_URL cookie is present, its value is set again under the same name
		// and the loginUrl parameter is not used.
		cookie.add("Cookie", "CURRENT_LOGIN_URL=http://login.example/back");
		rsp = get("/common/msg/noorg?loginUrl=http://other", cookie);
		assertEquals("CURRENT_LOGIN_URL=http://login.example/back; Path=/", rsp.getHeaders().getFirst("Set-Cookie"));
	}

	@Test
	public void jsonErrorsCarryTheHandlersCodeWithStatus200() {
		// A JSON caller gets HTTP 200 even for an error; the code sits in serverResult and the
		// body holds nothing else.
		ResponseEntity<Map> rsp = json("/common/msg/noright");
		assertEquals(200, rsp.getStatusCodeValue());
		assertEquals("XXX00099999", resultCode(rsp));
		assertEquals(1, rsp.getBody().size());
		assertEquals("XXX00010000", resultCode(json("/test/throw/common")));
		assertEquals("bad parameter", ((Map) json("/test/throw/common").getBody().get("serverResult")).get("resultMessage"));
		assertEquals("XXX00010004", resultCode(json("/test/throw/sql")));
		// Codes 4210 and 4211 come back without the XXX000 prefix, and the 5000 case leaves the
		// code unset.
		assertEquals("4210", resultCode(json("/test/throw/4210")));
		assertEquals("4211", resultCode(json("/test/throw/4211")));
		assertEquals("null", resultCode(json("/test/throw/5000")));
	}

	@Test
	public void errorsWithoutJsonGiveTheErrorPage() {
		// A POST without a JSON content type gets the HTML error page, which names the path.
		ResponseEntity<String> rsp = rest.postForEntity("/common/msg/noright", null, String.class);
		assertTrue(rsp.getBody().contains("/common/msg/noright<br> 您访问的地址出现了错误，请联系管理员！"));
		assertTrue(get("/test/throw/4000", null).getBody().contains("/test/throw/4000: 您的账号已在其他地方登录，请重新登录"));
		HttpHeaders html = new HttpHeaders();
		html.setAccept(java.util.Collections.singletonList(MediaType.TEXT_HTML));
		// With Accept set to text/html, an unknown path renders a page containing "404 Not Found".
		assertTrue(get("/no/such/page", html).getBody().contains("404 Not Found"));
	}

	@Test
	public void otherErrorsKeepBootsAttributes() {
		HttpHeaders headers = new HttpHeaders();
		headers.setAccept(java.util.Collections.singletonList(MediaType.APPLICATION_JSON));
		// Asking for JSON on an unknown path keeps Spring Boot's own error attributes, with status
		// 404 and the path, and adds no serverResult.
		ResponseEntity<Map> rsp = rest.exchange("/no/such/page", HttpMethod.GET, new HttpEntity<Void>(headers), Map.class);
		assertEquals(404, rsp.getStatusCodeValue());
		assertEquals("/no/such/page", rsp.getBody().get("path"));
		assertFalse(rsp.getBody().containsKey("serverResult"));
	}

	@Test
	public void languageHeaderSetsTheLocaleOfTheRequest() {
		HttpHeaders headers = new HttpHeaders();
		headers.add("X-Client-Language", "en_US");
		// The header value becomes the locale the endpoint reports; without the header the default
		// zh_CN applies.
		assertEquals("en_US", get("/test/lang", headers).getBody());
		assertEquals("zh_CN", get("/test/lang", null).getBody());
		// The locale is per thread, and the test thread never set one, so it still reads the
		// default.
		assertEquals("zh_CN", ResourceUtil.getLocale());
	}
}
