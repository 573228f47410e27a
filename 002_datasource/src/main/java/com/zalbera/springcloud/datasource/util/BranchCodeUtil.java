/*
 * Works out the current branch code, first from the data source chosen for the HTTP request and
 * otherwise from the branch settings that match a domain. The second path caches its answer in a
 * static map. Only the first non-blank value is ever stored, so later calls that reach that path
 * return it whatever domain they pass.
 */
package com.zalbera.springcloud.datasource.util;

import com.zalbera.springcloud.commonapi.base.entity.BranchSettingInfo;
import com.zalbera.springcloud.commonapi.constant.ISystemConstants;
import com.zalbera.springcloud.commonapi.utils.BeanHolder;
import com.zalbera.springcloud.datasource.db.service.BranchSettingService;
import com.zalbera.springcloud.datasource.route.DynamicLoadBeanUtils;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;

public class BranchCodeUtil {
    /**
     * Holds one entry under CURRENT_BUREAU_NAME, shared by all threads; it is only written while
     * blank, so the first branch found stays for the life of the class.
     */
    private static final Map<String, String> BUREAU_MAP = new ConcurrentHashMap<>(1);
    public static final String CURRENT_BUREAU_NAME = "current_bureau_name";

    public static String getBranchCode(String branchDomain) {
        DynamicLoadBeanUtils dynamicLoadBeanUtils = (DynamicLoadBeanUtils)BeanHolder.getBean("dynamicLoadBeanUtils");
        String dsName = dynamicLoadBeanUtils.getDataSourceByHttpRequest();
        if (StringUtils.isNotBlank(dsName)){
            // Strips every "ds_" and a trailing "_digits", then upper-cases; e.g. "ds_abc_01"
            // becomes "abc_01", then "abc", then "ABC".
            return dsName.replaceAll("ds_","").replaceAll("_\\d+$","").toUpperCase();
        }

        if (StringUtils.isNotBlank(branchDomain)) {
            BranchSettingService branchService = BeanHolder.getBean(BranchSettingService.class);
            BranchSettingInfo branchSettingInfo = new BranchSettingInfo();
            branchSettingInfo.setStatus(ISystemConstants.STATUS_NORMAL);
            branchSettingInfo.setBranchDomain(branchDomain);
            // Only active settings whose domain matches are looked up, and the first row's db user
            // is taken as the code.
            List<BranchSettingInfo> list = branchService.queryBranchSettingByExample(branchSettingInfo);
            if (CollectionUtils.isNotEmpty(list)) {
                String branchCode = list.get(0).getDbUser();
                if (StringUtils.isBlank(BUREAU_MAP.get(CURRENT_BUREAU_NAME))) {
                    BUREAU_MAP.put(CURRENT_BUREAU_NAME, branchCode.toLowerCase());
                }
            }
        }
        // May be null when no data source name, domain or matching setting was found; this path
        // returns lower case, unlike the upper-cased first path.
        return BUREAU_MAP.get(CURRENT_BUREAU_NAME);
    }
}
