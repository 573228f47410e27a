/*
 * Builds the data-service library's Spring wiring. dataSource wraps a Druid pool in
 * RoutingDataSource, and sqlSessionFactory takes that RoutingDataSource, so every MyBatis session
 * goes through the routing. mapperScanner is a static registry post-processor, so it runs before
 * ordinary beans are created. It registers each MyMapper sub-interface under the bean name
 * "sqlSessionFactory" and gives them all one shared MapperHelper.
 */
package com.zalbera.springcloud.datasource.config;

import com.alibaba.druid.pool.DruidDataSource;
import com.github.orderbyhelper.OrderByHelper;
import com.github.pagehelper.PageHelper;
import com.zalbera.springcloud.datasource.mapper.MyMapper;
import com.zalbera.springcloud.datasource.route.DynamicLoadBeanUtils;
import com.zalbera.springcloud.datasource.route.RoutingDataSource;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.apache.ibatis.plugin.Interceptor;
import org.apache.ibatis.session.SqlSessionFactory;
import org.mybatis.spring.SqlSessionFactoryBean;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.BeanFactory;
import org.springframework.beans.factory.config.BeanDefinitionHolder;
import org.springframework.beans.factory.config.ConfigurableListableBeanFactory;
import org.springframework.beans.factory.support.BeanDefinitionRegistry;
import org.springframework.beans.factory.support.BeanDefinitionRegistryPostProcessor;
import org.springframework.boot.autoconfigure.AutoConfigurationPackages;
import org.springframework.boot.autoconfigure.jdbc.DataSourceProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Primary;
import org.springframework.core.io.support.PathMatchingResourcePatternResolver;

import tk.mybatis.mapper.mapperhelper.MapperHelper;
import tk.mybatis.spring.mapper.ClassPathMapperScanner;

/**
 * The data-service library's wiring: the RoutingDataSource in use over the default Druid data
 * source (spring.datasource.*), DynamicLoadBeanUtils, the SqlSessionFactory with the paging
 * and order interceptors and the mapper XML (classpath*:mapper/**&#47;*.xml), and the MyMapper
 * interfaces registered through ClassPathMapperScanner and tk's MapperHelper.
 */
@Configuration
public class DataSourceConfiguration {

	/**
	 * The only DataSource bean; its default target is a Druid pool of spring.datasource.*.
	 */
	@Bean
	@Primary
	public RoutingDataSource dataSource(DataSourceProperties properties) {
		// initializeDataSourceBuilder reads spring.datasource.*, and type forces a Druid pool,
		// which becomes the router's default target.
		return new RoutingDataSource(properties.initializeDataSourceBuilder().type(DruidDataSource.class).build());
	}

	@Bean
	public DynamicLoadBeanUtils dynamicLoadBeanUtils() {
		return new DynamicLoadBeanUtils();
	}

	@Bean
	public SqlSessionFactory sqlSessionFactory(RoutingDataSource dataSource) throws Exception {
		SqlSessionFactoryBean factory = new SqlSessionFactoryBean();
		factory.setDataSource(dataSource);
		Properties pageProperties = new Properties();
		// The paging dialect is fixed to postgresql, so paged SQL is written for PostgreSQL
		// whatever database the router picks.
		pageProperties.setProperty("dialect", "postgresql");
		PageHelper pageHelper = new PageHelper();
		pageHelper.setProperties(pageProperties);
		// Both interceptors wrap every statement run through this factory.
		factory.setPlugins(new Interceptor[] {pageHelper, new OrderByHelper()});
		// classpath* collects mapper XML from every jar on the classpath, not just the first
		// match.
		factory.setMapperLocations(new PathMatchingResourcePatternResolver().getResources("classpath*:mapper/**/*.xml"));
		// getObject builds the factory at once from the settings above.
		return factory.getObject();
	}

	/**
	 * Registers the MyMapper interfaces of this library and of the host's packages.
	 */
	@Bean
	public static BeanDefinitionRegistryPostProcessor mapperScanner() {
		// Static so Spring can run it before this configuration class is instantiated, as registry
		// post-processors need.
		return new BeanDefinitionRegistryPostProcessor() {
			@Override
			public void postProcessBeanDefinitionRegistry(BeanDefinitionRegistry registry) throws BeansException {
				MapperHelper mapperHelper = new MapperHelper();
				mapperHelper.registerMapper(MyMapper.class);
				List<String> packages = new ArrayList<String>();
				// Strips ".mapper" from MyMapper's package to scan the library's root, for example
				// com.zalbera.springcloud.datasource.
				packages.add(MyMapper.class.getPackage().getName().replace(".mapper", ""));
				// Host packages exist only when the host uses auto-configuration; otherwise only
				// the library's own package is scanned. The cast assumes the registry is also a
				// BeanFactory.
				if (AutoConfigurationPackages.has((BeanFactory) registry)) {
					packages.addAll(AutoConfigurationPackages.get((BeanFactory) registry));
				}
				ClassPathMapperScanner scanner = new ClassPathMapperScanner(registry);
				// Only interfaces extending MyMapper are registered.
				scanner.setMarkerInterface(MyMapper.class);
				// Refers to the sqlSessionFactory bean by name, so renaming that method breaks
				// every mapper.
				scanner.setSqlSessionFactoryBeanName("sqlSessionFactory");
				// Must follow setMarkerInterface so the filters use the marker.
				scanner.registerFilters();
				for (BeanDefinitionHolder holder : scanner.doScan(packages.toArray(new String[packages.size()]))) {
					// Every mapper definition gets the same MapperHelper, which registered
					// MyMapper's generic methods above.
					holder.getBeanDefinition().getPropertyValues().add("mapperHelper", mapperHelper);
				}
			}

			@Override
			public void postProcessBeanFactory(ConfigurableListableBeanFactory beanFactory) throws BeansException {
			}
		};
	}
}
