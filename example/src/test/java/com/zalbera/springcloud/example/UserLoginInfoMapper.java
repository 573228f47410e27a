package com.zalbera.springcloud.example;

import com.zalbera.springcloud.datasource.mapper.MyMapper;
import com.zalbera.springcloud.microservice.user.entity.UserLoginInfo;

/**
 * Lets the host serve another service's entity for the tests.
 */
public interface UserLoginInfoMapper extends MyMapper<UserLoginInfo> {
}
