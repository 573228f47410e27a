/*
 * Registers one Druid connection pool bean per active branch setting in the Spring bean factory,
 * hands it to RoutingDataSource, and resolves the pool name for the current thread or HTTP
 * request. setBransettingInfo loads settings whose status is normal and passes each to
 * addDBInstance; it runs once on root context refresh and every 30 seconds in a background thread
 * started in init, both skipped when springboot.db.change.flag is "true". Pool names take the form
 * "ds_" + lowercased db user + "_" + index, 0 for the master. The static SETTING_MAP, keyed by
 * lowercased db user and by branch domain, feeds domain lookups and slave index choice.
 */
package com.zalbera.springcloud.datasource.route;

import com.alibaba.druid.pool.DruidDataSource;
import com.zalbera.springcloud.commonapi.base.entity.BranchSettingInfo;
import com.zalbera.springcloud.commonapi.constant.ISystemConstants;
import com.zalbera.springcloud.commonapi.log.ServerLogger;
import com.zalbera.springcloud.commonapi.utils.BeanHolder;
import com.zalbera.springcloud.commonapi.utils.SessionUtil;
import com.zalbera.springcloud.commonapi.utils.ThreadLocalHelper;
import com.zalbera.springcloud.datasource.db.service.BranchSettingService;
import com.zalbera.springcloud.datasource.druid.ReadWriteDataSourceDecision;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.beans.factory.support.BeanDefinitionBuilder;
import org.springframework.beans.factory.support.DefaultListableBeanFactory;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationListener;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.event.ContextRefreshedEvent;

public class DynamicLoadBeanUtils implements ApplicationListener<ContextRefreshedEvent> {
	private final ServerLogger logger = new ServerLogger(DynamicLoadBeanUtils.class);

	@Autowired
	private RoutingDataSource routingDataSource;
	/**
	 * A user's list is a CopyOnWriteArrayList, and the domain key, when present, points to the
	 * same list object as the user key.
	 */
	private static Map<String, List<BranchSettingInfo>> SETTING_MAP = new ConcurrentHashMap<String, List<BranchSettingInfo>>();
	/**
	 * Holds only names already handed to routingDataSource, since names are added last in
	 * addDBInstance.
	 */
	private static Set<String> REGISTERED_DATA_SOURCE = ConcurrentHashMap.newKeySet();
	private Random random = new Random();
	private static final String SPLIT_STR = "_";
	@Autowired
	private ApplicationContext applicationContext;

	/**
	 * Parsed with Boolean.valueOf, so only "true" in any case turns off loading and request-based
	 * resolution.
	 */
	@Value("${springboot.db.change.flag:false}")
	private String isChange;

	@Value("${spring.application.name:default}")
	private String applicationName;

	@Value("${tw.cloud.db.port:5432}")
	private String dbPort;

	private Thread loadingThread;

	@PostConstruct
	public void init() {
		loadingThread = new Thread(new LoadingCacheThread());
		loadingThread.start();
	}

	@PreDestroy
	public void destroy() {
		// Interrupting the loader makes its sleep throw InterruptedException, which ends run.
		loadingThread.interrupt();
	}

	/**
	 * 容器刷新后（对外服务前）加载一次租户数据源，init的线程此时可能还找不到BranchSettingService；
	 * 子容器（如Feign客户端的容器）刷新时传上来的事件不再加载
	 */
	@Override
	public void onApplicationEvent(ContextRefreshedEvent event) {
		if (event.getApplicationContext() == applicationContext && !Boolean.valueOf(isChange)) {
			setBransettingInfo();
		}
	}

	/**
	 * 根据域名获取数据源
	 *
	 * @param domain
	 * @return
	 */
	public String getDataSourceByDomain(String domain) {
		if (StringUtils.isEmpty(domain)) {
			return null;
		}
		// Domain keys share the map with db user keys, so the loop re-checks the domain and needs
		// a non-blank db user before building a name.
		List<BranchSettingInfo> list = SETTING_MAP.get(domain);
		if (CollectionUtils.isEmpty(list)) {
			return null;
		}
		for (BranchSettingInfo branchSettingInfo : list) {
			if (branchSettingInfo.getBranchDomain().equals(domain) && StringUtils.isNotBlank(branchSettingInfo.getDbUser())) {
				return this.getDsName(branchSettingInfo.getDbUser().toLowerCase());
			}
		}
		return null;
	}

	public String getDataSourceByBranchCode(String branchCode) {
		if (StringUtils.isEmpty(branchCode)) {
			return null;
		}
		// Unlike the tenant header path, the code is not lowercased here.
		return getDsName(branchCode);
	}

	/**
	 * 根据当前线程设置或请求的租户、域名获取数据源
	 *
	 * @return
	 */
	public String getDataSourceByHttpRequest() {
		String dsName = DataSourceHolder.getCustomerType();
		if (StringUtils.isNotBlank(dsName)) {
			// Values set with the prefix are rebuilt with a master or slave index, e.g. "ds_abc"
			// becomes "ds_abc_0" when no read is chosen; replace removes every "ds_" in the value,
			// not just the leading one. Values without the prefix are returned as is.
			if (dsName.startsWith(DataSourceHolder.DATASOURCE_ID_PREFIX)) {
				dsName = dsName.replace(DataSourceHolder.DATASOURCE_ID_PREFIX, "");
				dsName = getDsName(dsName);
			}
			logger.debug("数据源为：" + dsName);
			return dsName;
		}
		Boolean isUpdate = Boolean.valueOf(isChange);
		if(!isUpdate) {//数据源动态切换的开关
			HttpServletRequest request = SessionUtil.getHttpServletRequest();
			String tenantId = null;
			String reqDomain = null;
			// Async threads have no request, so values seen on a request thread are copied into
			// ThreadLocalHelper for later reads.
			if (request != null) {// 异步调用无法从request获取，所有放到ThreadLocal中获取
				tenantId = request.getHeader("Tenant-Id");
				reqDomain = request.getServerName();
				// 放入线程变量
				ThreadLocalHelper.put("Tenant-Id", tenantId);
				ThreadLocalHelper.put("REQ_DOMAIN", reqDomain);
			} else {
				tenantId = (String) ThreadLocalHelper.getValue("Tenant-Id");
				reqDomain = (String) ThreadLocalHelper.getValue("REQ_DOMAIN");
			}
			if (StringUtils.isEmpty(reqDomain) && StringUtils.isEmpty(tenantId)) {
				logger.debug("=========无法找到对应的域名==============");
				return null;
			}

			// A Tenant-Id header takes precedence over the request's server name.
			if (!StringUtils.isEmpty(tenantId)) {
				dsName = getDsName(tenantId.toLowerCase());
				if (null != request) {
					logger.debug(tenantId, "请求 :" + request.getRequestURI() + "的数据源为：" + dsName, "TW_DATASOURCE", request.getHeader("Parent-LogId"));
				} else {
					logger.debug(tenantId, "数据源为：" + dsName, "TW_DATASOURCE");
				}
				return dsName;
			}else{
				dsName = getDataSourceByDomain(reqDomain);
				if (null != request) {
					logger.debug(reqDomain, "请求 :" + reqDomain + "的数据源为：" + dsName,"TW_DATASOURCE", request.getHeader("Parent-LogId"));
				} else {
					logger.debug(reqDomain, "请求 :" + reqDomain + "的数据源为：" + dsName, "TW_DATASOURCE");
				}
				return dsName;
			}
		}else{
			
			logger.debug("数据源为默认数据源");
			return null;
		}
	}

	private String getDsName(String branchCode) {
		String dsName = DataSourceHolder.DATASOURCE_ID_PREFIX;
		// 选择采用主库还是从库
		if (ReadWriteDataSourceDecision.isChoiceRead()) {
			// Example: with three settings for "abc", a read gives "ds_abc_1" or "ds_abc_2";
			// otherwise the name is "ds_abc_0".
			dsName = dsName + branchCode + SPLIT_STR+ getSlaveDbIndex(branchCode);
		} else {
			dsName = dsName + branchCode + SPLIT_STR+ "0";
		}
		// Reset runs on both paths, after the read/write choice has been used.
		ReadWriteDataSourceDecision.reset();
		return dsName;
	}

	/**
	 * 从本地缓存中随机返回一个非主库的下标，如果没有或者只有一个数据源，则返回主库的下标，
	 * 主库下标固定为0，从库下标从1开始。
	 * @param branchCode
	 * @return
	 */
	public Integer getSlaveDbIndex(String branchCode) {
		if (StringUtils.isEmpty(branchCode)) {
			return 0;
		}
		List<BranchSettingInfo> list = SETTING_MAP.get(branchCode.toLowerCase());
		if (CollectionUtils.isEmpty(list) || list.size() == 1) {
			return 0;
		} else {
			int max = list.size() - 1;
			int min = 1;
			// nextInt(max) yields 0..max-1 and the modulo by max leaves it unchanged, so the
			// result is 1..size-1; size 3 gives 1 or 2, size 2 always gives 1.
			return random.nextInt(max) % (max - min + 1) + min;
		}
	}

	public void addDBInstance(BranchSettingInfo bs) throws Exception {

		if (StringUtils.isEmpty(bs.getDbUser())) {
			return;
		}
		// Uses the setting's db type as suffix where getDsName uses 0 or a slave index, so lookups
		// find a pool only when its db type equals that index.
		String dsName = DataSourceHolder.DATASOURCE_ID_PREFIX + bs.getDbUser().toLowerCase() + SPLIT_STR + bs.getDbType();
		ConfigurableApplicationContext context = (ConfigurableApplicationContext) applicationContext;
		DefaultListableBeanFactory beanFactory = (DefaultListableBeanFactory) context.getBeanFactory();
		// The early return keeps the 30-second reloads from registering or listing a setting
		// twice.
		if (beanFactory.containsBean(dsName)) {
			logger.debug("======数据源" + dsName + "已注册加载=======");
			return;
		}
		BeanDefinitionBuilder dataSourceBuilder = BeanDefinitionBuilder.genericBeanDefinition(DruidDataSource.class);
		// Spring calls DruidDataSource.init when the bean is created and close when the factory
		// destroys it.
		dataSourceBuilder.setInitMethodName("init");
		dataSourceBuilder.setDestroyMethodName("close");
		// Every tenant uses the configured tw.cloud.db.port, 5432 by default; only host and
		// database name come from the setting.
		dataSourceBuilder.addPropertyValue("url",
				"jdbc:postgresql://" + bs.getDbIp() + ":" + dbPort + "/" + bs.getDbName());
		dataSourceBuilder.addPropertyValue("username", bs.getDbUser());
		dataSourceBuilder.addPropertyValue("password", bs.getDbPwd());
		/* 配置 */
		dataSourceBuilder.addPropertyValue("filters", "stat");
		dataSourceBuilder.addPropertyValue("maxActive", "100");
		dataSourceBuilder.addPropertyValue("maxWait", "6000");
		dataSourceBuilder.addPropertyValue("timeBetweenEvictionRunsMillis", "6000");
		dataSourceBuilder.addPropertyValue("minEvictableIdleTimeMillis", "300000");
		dataSourceBuilder.addPropertyValue("validationQuery", "select 'x'");
		dataSourceBuilder.addPropertyValue("testWhileIdle", "true");
		dataSourceBuilder.addPropertyValue("testOnBorrow", "false");
		dataSourceBuilder.addPropertyValue("testOnReturn", "false");
		dataSourceBuilder.addPropertyValue("poolPreparedStatements", "false");
		dataSourceBuilder.addPropertyValue("maxOpenPreparedStatements", "20");
		Properties connectProperties = new Properties();
		connectProperties.put("ApplicationName", applicationName);
		dataSourceBuilder.addPropertyValue("connectProperties", connectProperties);

		beanFactory.registerBeanDefinition(dsName, dataSourceBuilder.getBeanDefinition());

		List<BranchSettingInfo> dsKeyList = SETTING_MAP.get(bs.getDbUser().toLowerCase());
		if (CollectionUtils.isNotEmpty(dsKeyList)) {
			dsKeyList.add(bs);
			SETTING_MAP.put(bs.getDbUser().toLowerCase(), dsKeyList);
		} else {
			List<BranchSettingInfo> list = new CopyOnWriteArrayList<>();
			list.add(bs);
			SETTING_MAP.put(bs.getDbUser().toLowerCase(), list);
			// The domain key is added only when a user's first setting is registered, and shares
			// that list.
			if (StringUtils.isNotEmpty(bs.getBranchDomain())) {
				SETTING_MAP.put(bs.getBranchDomain(), list);
			}
		}
		// getBean creates the pool here, running init, before it is handed to the router.
		routingDataSource.setResolvedDataSources(dsName, beanFactory.getBean(dsName));
		REGISTERED_DATA_SOURCE.add(dsName);
	}

	public static Set<String> getRegisteredDataSource() {
		// Returns a copy, so callers can't change the registered set.
		return new HashSet<>(REGISTERED_DATA_SOURCE);
	}

	public void setBransettingInfo() {
		BranchSettingService branchSettingService = BeanHolder.getBean(BranchSettingService.class);
		// When no service is found, nothing is loaded and the next run tries again.
		if(null != branchSettingService){
			// 初始化缓存
			BranchSettingInfo branchSettingInfo = new BranchSettingInfo();
			branchSettingInfo.setStatus(ISystemConstants.STATUS_NORMAL);
			List<BranchSettingInfo> settings = branchSettingService.queryBranchSettingByExample(branchSettingInfo);
			if (CollectionUtils.isNotEmpty(settings)) {
				for (BranchSettingInfo bs : settings) {
					try {
						this.addDBInstance(bs);
					} catch (Exception e) {
						logger.error("加载租户[" + bs.getTenantId() + "]数据源失败!", e);
					}
				}
			}
		}
	}
	class LoadingCacheThread implements Runnable {
		
		@Override
		public void run() {
			// The flag is read once when the thread starts; when true the thread ends at once
			// without loading.
			Boolean isUpdate = Boolean.valueOf(isChange);
			if(!isUpdate) {//数据源动态切换的开关
				while (true) {
					try {
						setBransettingInfo();
					} catch (Exception e) {
						logger.error("加载租户数据源失败!", e);
					}
					try {
						Thread.sleep(30 * 1000L);
					} catch (InterruptedException e) {
						return;
					}
				}
			}
		}

	}
}
