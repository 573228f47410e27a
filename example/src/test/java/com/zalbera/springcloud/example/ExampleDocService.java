/*
 * Service for ExampleDoc with both the by-key cache and the list cache switched on.
 */
package com.zalbera.springcloud.example;

import com.zalbera.springcloud.datasource.base.BaseService;

import org.springframework.stereotype.Service;

@Service
public class ExampleDocService extends BaseService<ExampleDoc> {

	@Override
	public boolean cacheable() {
		return true;
	}

	@Override
	public boolean listCacheable() {
		return true;
	}
}
