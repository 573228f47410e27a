package com.zalbera.springcloud.example.client;

import com.zalbera.springcloud.commonapi.base.ICommonMicroApi;

import org.springframework.cloud.netflix.feign.FeignClient;

/**
 * A caller's Feign client of the generic data API (active where @EnableFeignClients names it).
 */
@FeignClient(name = "commonMicro", url = "${example.data-service.url}")
public interface CommonMicroClient extends ICommonMicroApi {
}
