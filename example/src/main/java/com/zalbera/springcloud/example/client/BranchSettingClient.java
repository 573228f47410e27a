package com.zalbera.springcloud.example.client;

import com.zalbera.springcloud.commonapi.base.ICRUDMicroApi;
import com.zalbera.springcloud.commonapi.base.entity.BranchSettingInfo;

import org.springframework.cloud.netflix.feign.FeignClient;
import org.springframework.web.bind.annotation.RequestMapping;

/**
 * A caller's Feign client of the /branchSetting endpoints (active where @EnableFeignClients names
 * it).
 */
@FeignClient(name = "branchSetting", url = "${example.data-service.url}")
@RequestMapping("/branchSetting")
public interface BranchSettingClient extends ICRUDMicroApi<BranchSettingInfo> {
}
