/*
 * Static helpers shared by services: reading a common current time, pulling the host out of a URL,
 * rendering a stack trace as text, and filling tenant id and branch code on a MessageInfo. The
 * time can come from the first ICommonMicroApi bean found through BeanHolder, or from the Redis
 * server clock through the "redisTemplate" bean. The tenant helper resolves an org id, either
 * directly or through a cached user, then climbs the cached org tree by parentOrgId until both
 * fields are set or the chain ends.
 */
package com.zalbera.springcloud.commonapi.utils;

import com.zalbera.springcloud.commonapi.base.ICommonMicroApi;
import com.zalbera.springcloud.commonapi.base.entity.MessageInfo;
import com.zalbera.springcloud.commonapi.base.response.Response;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Date;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.springframework.dao.DataAccessException;
import org.springframework.data.redis.connection.RedisConnection;
import org.springframework.data.redis.core.RedisCallback;
import org.springframework.data.redis.core.RedisTemplate;

/**
 * 通用工具类
 */
public class CommonUtils {

    /**
     * 从数据库获取当前时间
     *
     * @return
     */
    public static String getDBTimeStr() {
        // 获取数据库时间
        Map<String, ICommonMicroApi> utilsMap = BeanHolder
                .getBeans(ICommonMicroApi.class);
        // When several beans implement the interface, the first value in the map's iteration order
        // answers and the rest are ignored; no bean at all gives null.
        if (null != utilsMap && !utilsMap.isEmpty()) {
            Response<String> rsp = ((ICommonMicroApi) utilsMap.values()
                    .toArray()[0]).getCurrentTimeStr();

            // A response that fails ValidatorUtil.validateResponseEntity also yields null, so
            // callers cannot tell it apart from a missing bean.
            if (ValidatorUtil.validateResponseEntity(rsp)) {
                return rsp.getResponseEntity();
            } else {
                return null;
            }
        } else {
            return null;
        }
    }

    /**
     * 从Redis获取当前时间，并按照 "yyyy-MM-dd HH:mm:ss" 返回指定格式
     *
     * @return
     */
    public static String getRedisTimeStr() {
        RedisTemplate redisTemplate = (RedisTemplate) BeanHolder.getBean("redisTemplate");
        Long time;
        if (null != redisTemplate) {
            // The time is read from the Redis server itself, so every instance sharing that Redis
            // sees one clock whatever its local clock says.
            time = (Long) redisTemplate.execute(new RedisCallback<Long>() {
                @Override
                public Long doInRedis(RedisConnection connection) throws DataAccessException {
                    return connection.time();//返回时间为毫秒值
                }
            });
            return DateUtil.format(new Date(time), "yyyy-MM-dd HH:mm:ss");

        }
        return null;
    }

    /**
     * 从Redis获取当前时间，返回 Date 对象
     *
     * @return
     */
    public static Date getRedisTime() {
        RedisTemplate redisTemplate = (RedisTemplate) BeanHolder.getBean("redisTemplate");
        Long time;
        if (null != redisTemplate) {
            time = (Long) redisTemplate.execute(new RedisCallback<Long>() {
                @Override
                public Long doInRedis(RedisConnection connection) throws DataAccessException {
                    return connection.time();//返回时间为毫秒值
                }
            });
            return new Date(time);

        }
        return null;
    }

    /**
     * 从URL中获取IP地址（去掉 http:// 前缀及端口）
     *
     * @param url
     * @return
     */
    public static String getIpFromUrl(String url) {
        if (StringUtils.isEmpty(url)) {
            return null;
        }

        if (url.startsWith("http://") || url.startsWith("https://")) {
            url = StringUtils.substringAfter(url, "://");
        }

        if (url.indexOf(':') > 0) {
            url = StringUtils.substringBefore(url, ":");
        }
        return url;
    }

    /**
     * 获取异常堆栈信息
     *
     * @param ex 异常对象
     * @return String
     */
    public static String getExceptionAllInfo(Exception ex) {
        ByteArrayOutputStream out = null;
        PrintStream pout = null;
        String ret = "";
        try {
            out = new ByteArrayOutputStream();
            pout = new PrintStream(out);
            ex.printStackTrace(pout);
            // The trace is written to memory and decoded with the platform default charset; if any
            // step throws, the exception's message is returned instead.
            ret = new String(out.toByteArray());
            out.close();
        } catch (Exception e) {
            return ex.getMessage();
        } finally {
            if (pout != null) {
                pout.close();
            }
        }
        return ret;
    }

    /**
     * 处理 tenantId 及 branchCode 字段
     *
     * @param message
     */
    public static void setTenantIdBranchCode(MessageInfo message, String orgId, String userId) {
        // Returns early when both fields are already set, or when no id is usable. A blank orgId
        // falls back to the message's orgId, and only if that is blank too does a blank userId
        // fall back to the message's userId. The assignments inside the condition carry these
        // fallbacks into the code below.
        if ((StringUtils.isNotBlank(message.getTenantId()) && StringUtils.isNotBlank(message.getBranchCode())) ||
                (StringUtils.isBlank(orgId) && StringUtils.isBlank(orgId = message.getOrgId()) &&
                        StringUtils.isBlank(userId) && StringUtils.isBlank(userId = message.getUserId()))) {
            return;
        }

        // With no org id, the org comes from the cached user's orgId field; an unknown user or a
        // blank orgId ends the method without changes.
        if (StringUtils.isBlank(orgId)) {
            Object user = CacheFillingUtils.get("com.zalbera.springcloud.microservice.user.entity.UserLoginInfo", userId);
            if (null != user) {
                Object value = EntityUtils.getFieldValue("orgId", user); //参见UserLoginInfo
                if (null == value || StringUtils.isBlank(orgId = value.toString())) { //跳出该方法
                    return;
                }
            } else {
                return;
            }
        }
        Object pid;
        Object org = CacheFillingUtils.get("com.zalbera.springcloud.microservice.user.entity.OrgEdu", orgId);
        // Climbs from the org to its ancestors, and a cache miss ends the walk. Example: empty
        // message, org A (tenant T, no synCode, parent B), B (tenant T, synCode S, parent "0"). A
        // sets tenant T, B sets branch S, then the "0" parent stops the loop.
        while (null != org) {
            Object tenantId = EntityUtils.getFieldValue("tenantId", org); //参见OrgEdu
            Object synCode = EntityUtils.getFieldValue("synCode", org); //参见OrgEdu
            if (StringUtils.isBlank(message.getTenantId()) && null != tenantId && StringUtils.isNotBlank(tenantId.toString())) {
                message.setTenantId(tenantId.toString());
            }
            // When the message already has a tenant, the branch code is taken only from an org
            // with no tenant or with that same tenant.
            if (StringUtils.isBlank(message.getBranchCode()) && null != synCode && StringUtils.isNotBlank(synCode.toString()) &&
                    (StringUtils.isBlank(message.getTenantId()) || null == tenantId || StringUtils.isBlank(tenantId.toString()) || message.getTenantId().equals(tenantId))) {
                message.setBranchCode(synCode.toString());
            }
            pid = EntityUtils.getFieldValue("parentOrgId", org); //参见OrgEdu
            // Stops at a null or blank parent, at a parent equal to the string "0", or once both
            // fields are filled.
            if (null == pid || !StringUtils.isNotBlank(pid.toString()) || "0".equals(pid) ||
                    (!StringUtils.isBlank(message.getTenantId()) && !StringUtils.isBlank(message.getBranchCode()))) {
                break;
            }

            org = CacheFillingUtils.get("com.zalbera.springcloud.microservice.user.entity.OrgEdu", pid.toString());
        }

    }

}
