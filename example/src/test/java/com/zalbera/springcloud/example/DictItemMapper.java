package com.zalbera.springcloud.example;

import com.zalbera.springcloud.datasource.mapper.MyMapper;
import com.zalbera.springcloud.microservice.base.entity.DictItemInfo;

/**
 * Lets the host serve another service's entity for the tests.
 */
public interface DictItemMapper extends MyMapper<DictItemInfo> {
}
