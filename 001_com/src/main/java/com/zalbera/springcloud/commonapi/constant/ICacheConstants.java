/*
 * Holds the names of the caches for access tokens, app info, users, OAuth codes and user rights,
 * plus the separator characters used when composing cache keys, so every class that references
 * them builds identical strings.
 */
package com.zalbera.springcloud.commonapi.constant;

/** 
 * @ClassName: ICacheConstants 
 * @Description 缓存使用
 *
 */
public interface ICacheConstants {
	/** caches */
    String ACCESS_TOKEN_CACHE = "accessTokenCache"; //ACCESS_TOKEN，用于存放ACCESS_TOKEN
    String APP_INFO_CACHE = "appInfoCache";         //APP_INFO，用于存放AppInfo
    String USERS_CACHE = "usersCache";              //USERS，用于存放USER
    String OAUTH_CODE_CACHE = "oauthCodeCache";     //OAUTHCODE用于存放OAUTHCODE

    /**
     * Unlike the camel-case cache names above, this name uses lowercase words joined by
     * underscores, so lookups must use this exact string.
     */
    String RIGHT_USER_CACHE = "right_user_cache"; // 用户权限Cache
	
	/** key的默认分割符号 **/
	String CACHE_KEY_SEPARATOR = "_";

	/** 获取某个内部类下所有变量携带的数据 **/
	String CACHE_EXAMPLE_SEPARATOR = "@";

	/** 变量和变量直接的分割符号 **/
	String CACHE_RELATION_SEPARATOR = "#";
}
