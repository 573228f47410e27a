/*
 * Applies three Javassist patches in @BeforeClass and then checks what each one changes. Template
 * static resource URLs get a server prefix, JSON request bodies are validated, and open-API
 * clients without a url go through a Zuul URL. The patches must run before the patched classes
 * load, which is why they run first, in this class's own JVM. Each check starts what it needs
 * itself: a bare Thymeleaf engine, a full service on a free port, or a non-web caller application.
 * The last two are closed in finally.
 */
package com.zalbera.springcloud.commonapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.zalbera.springcloud.commonapi.utils.Javassist;
import com.zalbera.springcloud.openapi.OpenApiCaller;
import com.zalbera.springcloud.openapi.ReportOpenApiClient;

import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.thymeleaf.TemplateEngine;
import org.thymeleaf.context.Context;
import org.thymeleaf.templateresolver.ClassLoaderTemplateResolver;

/**
 * The Javassist patches, applied before the patched classes load (this class runs in a JVM of its
 * own), and the behaviour they give.
 */
public class JavassistTest {

	@BeforeClass
	public static void patch() {
		// Each patch's printed report must contain the expected text, so a patch that did not take
		// fails here before any test runs.
		assertTrue(UtilitiesTest.printed(() -> Javassist.replaceStaticResourceUrl("http://static.example")).contains("at line 215"));
		assertTrue(UtilitiesTest.printed(Javassist::insertRequestBodyCheck).contains("at line 157"));
		assertTrue(UtilitiesTest.printed(Javassist::replaceWithZuul).contains("at line 251"));
	}

	@Test
	public void staticResourcesGetTheServerUrl() {
		ClassLoaderTemplateResolver resolver = new ClassLoaderTemplateResolver();
		resolver.setPrefix("templates/");
		resolver.setSuffix(".html");
		TemplateEngine engine = new TemplateEngine();
		engine.setTemplateResolver(resolver);
		// Renders the static_test template from the classpath with an empty context.
		String page = engine.process("static_test", new Context());
		assertTrue(page, page.contains("src=\"http://static.example/js/app.js\""));
		assertTrue(page, page.contains("href=\"http://static.example/css/app.css\""));
		// A URL that already points at another host is left unchanged.
		assertTrue(page, page.contains("src=\"http://cdn.example/lib.js\""));
	}

	@Test
	public void invalidRequestBodiesAreRefused() {
		// Port 0 lets the embedded container pick a free port, which is read back on the next
		// line.
		ConfigurableApplicationContext service = new SpringApplicationBuilder(TwSpringCloudCommonApiApplication.class).run("--server.port=0");
		try {
			int port = ((org.springframework.boot.context.embedded.EmbeddedWebApplicationContext) service).getEmbeddedServletContainer().getPort();
			HttpHeaders headers = new HttpHeaders();
			headers.setContentType(MediaType.APPLICATION_JSON_UTF8);
			TestRestTemplate rest = new TestRestTemplate();
			String url = "http://127.0.0.1:" + port + "/test/body";
			// A body without msgType fails the @NotBlank check and is answered with code
			// XXX00010000; with msgType set, the endpoint accepts the body.
			Map refused = rest.postForObject(url, new HttpEntity<String>("{\"content\":\"x\"}", headers), Map.class);
			assertEquals("XXX00010000", ((Map) refused.get("serverResult")).get("resultCode"));
			assertEquals("accepted", rest.postForObject(url, new HttpEntity<String>("{\"msgType\":\"1\"}", headers), String.class));
		} finally {
			service.close();
		}
	}

	/** The url that a caller started with these arguments gives its ...openapi client. */
	private static Object openApiUrl(String... args) {
		// web(false) starts the caller without a server; only the url property of the client's
		// bean definition is read, so no client call is made.
		ConfigurableApplicationContext caller = new SpringApplicationBuilder(OpenApiCaller.class).web(false).run(args);
		try {
			return caller.getBeanFactory().getBeanDefinition(ReportOpenApiClient.class.getName()).getPropertyValues().get("url");
		} finally {
			caller.close();
		}
	}

	@Test
	public void openApiClientsWithoutUrlGoThroughZuul() {
		// With no Zuul URL configured, the client url stays empty.
		assertEquals("", openApiUrl());
		// The trailing slash of the Zuul URL is not doubled when the client name is appended.
		assertEquals("http://zuul.example/report-openapi", openApiUrl("--zalbera.springcloud.zuul.url=http://zuul.example/"));
	}
}
