package com.zalbera.springcloud.openapi;

import org.springframework.cloud.netflix.feign.FeignClient;
import org.springframework.web.bind.annotation.RequestMapping;

/**
 * A caller's Feign client named ...openapi, with no url (see JavassistTest).
 */
@FeignClient(name = "report-openapi")
public interface ReportOpenApiClient {

	@RequestMapping("/ping")
	String ping();
}
