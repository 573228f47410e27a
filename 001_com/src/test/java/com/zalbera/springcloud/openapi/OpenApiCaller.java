package com.zalbera.springcloud.openapi;

import org.springframework.boot.autoconfigure.ImportAutoConfiguration;
import org.springframework.boot.autoconfigure.context.PropertyPlaceholderAutoConfiguration;
import org.springframework.cloud.netflix.feign.EnableFeignClients;
import org.springframework.cloud.netflix.feign.FeignAutoConfiguration;
import org.springframework.context.annotation.Configuration;

/**
 * A caller's context with the ...openapi Feign client (outside the scanned packages of the
 * service; see JavassistTest).
 */
@Configuration
@ImportAutoConfiguration({PropertyPlaceholderAutoConfiguration.class, FeignAutoConfiguration.class})
@EnableFeignClients(clients = ReportOpenApiClient.class)
public class OpenApiCaller {
}
