/*
 * Keeps a per-thread data source key that other code reads to pick a tenant pool; set normalises
 * it, get logs and returns it, and clear removes it.
 */
package com.zalbera.springcloud.datasource.route;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class DataSourceHolder {
    protected static final Log logger=LogFactory.getLog(DataSourceHolder.class);
    private static final ThreadLocal<String> customerType = new ThreadLocal<String>();  
	public static final String DATASOURCE_ID_PREFIX = "ds_";
    /** 
     * 设置数据源类型 
     */ 
    public static void setCustomerType(String branchCode) { 
    	if (StringUtils.isNotBlank(branchCode)) {
			// Non-blank codes are lowercased and prefixed, e.g. "ABC" becomes "ds_abc"; the prefix
			// check is case-sensitive, so "DS_ABC" becomes "ds_ds_abc". Blank or null values are
			// stored unchanged.
			branchCode = branchCode.startsWith(DATASOURCE_ID_PREFIX) ? branchCode.toLowerCase() : DATASOURCE_ID_PREFIX + branchCode.toLowerCase();
    	}
		customerType.set(branchCode);
    }  
      
    /** 
     * 获取数据源类型 
     */
    public static String getCustomerType() { 
		String data = customerType.get();
		if (data != null) {
			logger.debug("DataSource Name:[" + data + "]");
		} else {
			logger.debug("DataSource Name:default");
		}
        return data;
    } 

    /** 
     * 清除（恢复）数据源类型 
     */ 
    public static void clearCustomerType() {  
        customerType.remove();  
    }
}
