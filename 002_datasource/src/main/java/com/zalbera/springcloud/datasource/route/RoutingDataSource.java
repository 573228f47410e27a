package com.zalbera.springcloud.datasource.route;

import java.util.HashMap;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.datasource.lookup.AbstractRoutingDataSource;

/**
 * The data source in use: routes each connection to the data source that
 * DynamicLoadBeanUtils.getDataSourceByHttpRequest() names, else to the default one.
 */
public class RoutingDataSource extends AbstractRoutingDataSource {

	@Autowired
	private DynamicLoadBeanUtils dynamicLoadBeanUtils;

	private final Map<Object, Object> dataSources = new HashMap<Object, Object>();

	public RoutingDataSource(Object defaultDataSource) {
		setDefaultTargetDataSource(defaultDataSource);
		setTargetDataSources(dataSources);
	}

	@Override
	protected Object determineCurrentLookupKey() {
		return null == dynamicLoadBeanUtils ? null : dynamicLoadBeanUtils.getDataSourceByHttpRequest();
	}

	/**
	 * Adds a target at run time.
	 */
	public synchronized void setResolvedDataSources(String name, Object dataSource) {
		dataSources.put(name, dataSource);
		afterPropertiesSet();
	}
}
