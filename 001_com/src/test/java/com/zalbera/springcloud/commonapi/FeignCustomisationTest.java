/*
 * Checks two Feign customisations without starting Spring. url parses an interface with
 * CustomSpringMvcContract and returns the URL template of the first method whose config key starts
 * with the given prefix. This shows that the class-level @RequestMapping of an interface extending
 * ICRUDMicroApi is put in front of the inherited paths. The header test applies request templates
 * to a CustomHardCodedTarget, first with only a thread value and then with an inbound request
 * bound, and checks the URL and the copied headers. The thread value and the request binding are
 * reset in finally so no other test sees them.
 */
package com.zalbera.springcloud.commonapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.zalbera.springcloud.commonapi.base.ICRUDMicroApi;
import com.zalbera.springcloud.commonapi.base.entity.BranchSettingInfo;
import com.zalbera.springcloud.commonapi.utils.ThreadLocalHelper;

import feign.MethodMetadata;
import feign.Request;
import feign.RequestTemplate;

import java.util.Collections;

import org.junit.Test;
import org.springframework.cloud.netflix.feign.CustomHardCodedTarget;
import org.springframework.cloud.netflix.feign.support.CustomSpringMvcContract;
import org.springframework.format.support.DefaultFormattingConversionService;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

/**
 * The class-level path of CustomSpringMvcContract and the header copying of CustomHardCodedTarget.
 */
public class FeignCustomisationTest {

	/**
	 * Its class-level path should prefix each inherited method path, such as add and {id}.
	 */
	@RequestMapping("/branchSetting")
	interface BranchSettingApi extends ICRUDMicroApi<BranchSettingInfo> {
	}

	/**
	 * Extends the same interface with no class-level mapping, so its paths stay exactly as
	 * inherited.
	 */
	interface PlainApi extends ICRUDMicroApi<BranchSettingInfo> {
	}

	/**
	 * Gives null when no method matches. The "(" that ends each prefix stops a name like add from
	 * also matching a longer method name.
	 */
	static String url(Class<?> type, String configKey) {
		for (MethodMetadata md : new CustomSpringMvcContract(Collections.emptyList(), new DefaultFormattingConversionService())
				.parseAndValidatateMetadata(type)) {
			if (md.configKey().startsWith(configKey)) {
				return md.template().url();
			}
		}
		return null;
	}

	@Test
	public void classLevelPathOfAnExtendingInterfaceIsApplied() {
		assertEquals("/branchSetting/add", url(BranchSettingApi.class, "BranchSettingApi#add("));
		assertEquals("/branchSetting/{id}", url(BranchSettingApi.class, "BranchSettingApi#get("));
		assertEquals("/add", url(PlainApi.class, "PlainApi#add("));
	}

	@Test
	public void headersComeFromTheRequestAndTheThread() {
		CustomHardCodedTarget<PlainApi> target = new CustomHardCodedTarget<PlainApi>(PlainApi.class, "plain", "http://data");
		ThreadLocalHelper.put("Tenant-Id", "fromThread");
		try {
			// A relative path gets the target's base URL; Tenant-Id comes from ThreadLocalHelper
			// because no request is bound yet.
			Request alone = target.apply(new RequestTemplate().method("GET").append("/add"));
			assertEquals("http://data/add", alone.url());
			assertEquals(Collections.singletonList("fromThread"), alone.headers().get("Tenant-Id"));

			MockHttpServletRequest inbound = new MockHttpServletRequest();
			inbound.addHeader("Access-Token", "token");
			inbound.addHeader("X-User-Account", "user");
			inbound.addHeader("Other", "no");
			RequestContextHolder.setRequestAttributes(new ServletRequestAttributes(inbound));
			// An absolute URL in the template is kept as is instead of being joined to the base
			// URL.
			Request copied = target.apply(new RequestTemplate().method("GET").append("http://elsewhere/x"));
			assertEquals("http://elsewhere/x", copied.url());
			assertEquals(Collections.singletonList("token"), copied.headers().get("Access-Token"));
			assertEquals(Collections.singletonList("user"), copied.headers().get("X-User-Account"));
			assertEquals(Collections.singletonList("fromThread"), copied.headers().get("Tenant-Id"));
			// Only the expected headers are copied from the inbound request; an unrelated one is
			// left out.
			assertFalse(copied.headers().containsKey("Other"));
		} finally {
			RequestContextHolder.resetRequestAttributes();
			ThreadLocalHelper.clearValue("Tenant-Id");
		}
	}
}
