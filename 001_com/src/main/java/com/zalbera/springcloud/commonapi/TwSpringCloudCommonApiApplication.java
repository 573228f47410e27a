/*
 * Boots the Spring application for this common-API module, using the annotated class as the
 * configuration root that component scanning starts from.
 */
package com.zalbera.springcloud.commonapi;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

/**
 * 通用微服务服务
 * 	 1. 创建通用微服务的公共API定义
 * 	 2. 定义所有服务均支持的通用方法，如：新增、删除、修改、获取、分页查询、返回总条数等
 */
@SpringBootApplication
public class TwSpringCloudCommonApiApplication {

  public static void main(String[] args) {
    SpringApplication.run(TwSpringCloudCommonApiApplication.class, args);
  }
}
