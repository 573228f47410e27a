/*
 * Service for ExampleCode rows using BaseService behaviour with no overrides.
 */
package com.zalbera.springcloud.example;

import com.zalbera.springcloud.datasource.base.BaseService;

import org.springframework.stereotype.Service;

@Service
public class ExampleCodeService extends BaseService<ExampleCode> {
}
