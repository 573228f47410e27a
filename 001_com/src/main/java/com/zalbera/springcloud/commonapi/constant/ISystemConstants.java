/*
 * Collects system-wide string constants: time zone and encoding, record status flags, keys for
 * per-request global values, default organization, creator and branch identifiers, organization
 * type codes, role IDs, SMS verification-code key prefixes, HTTP header names, dictionary names,
 * and several type codes. Role IDs run sequentially from "1000000000" to "1000000008". The short
 * codes "1", "2" and "3" are reused by access types, app-permission user types,
 * student/teacher/parent use types and application types, so a value only has meaning together
 * with the field it is read from. Key spellings differ: CURRENT_ORG_ID uses hyphens while its
 * neighbours use underscores, so they must be copied exactly.
 */
package com.zalbera.springcloud.commonapi.constant;

/**
* @ClassName: ISystemConstants
* @Description 系统级常量
*
*/
public interface ISystemConstants {

    /**
     * 基础服务时区设置
     */
    String TIMEZONE = "GMT+8";

    /**
     * 服务编码
     */
    String ENCODE_UTF_8 = "UTF-8";

    /**
     * 删除标识
     */
    String STATUS_DELETE = "0";

    /**
     * 正常状态
     */
    String STATUS_NORMAL = "1";
    
    /**
     * 中文
     */
    String LANGUAGE_ZH_CN = "zh_CN";
    
    /**
     * 英文
     */
    String LANGUAGE_EN_US = "en_US";
    /**
     * 全局参数：当前用户ID
     */
    String CURRENT_USER_ID = "Current_User_Id";

    /**
     * 全局参数：当前APP_ID
     */
    String CURRENT_APP_ID = "Current_App_Id";
    
    /**
     * 全局参数：当前机构ID
     */
    String CURRENT_ORG_ID = "Current-Org-Id";
    
    /**
     * 全局参数：当前登陆用户对象
     */
    String CURRENT_LOGIN_USER_OBJ = "CURRENT_LOGIN_USER_OBJ";
    
    /**
     * 全局参数：当前登录地址
     */
    String CURRENT_LOGIN_URL = "CURRENT_LOGIN_URL";
    
    /**
     * 当前登录信息
     */
    String CURRENT_LOGIN_NAME = "CURRENT_LOGIN_NAME";
    
    /**
     * 默认机构ID
     */
    String SYSTEM_DEFAULT_ORG = "0000000000";
    
    /**
     * 默认操作人ID
     */
    String SYSTEM_DEFAULT_CREATORID = "PAAS00110000000";
    
    /**
     * 默认注册域名
     */
    String SYSTEM_DEFAULT_DOMAIN = "http://www.default-site.example";
    
    /**
     * 默认分校ID
     */
    String SYSTEM_DEFAULT_BRANCHCODE = "TWSAAS";
    
    /**
     * 0-平台
     */
    String ORG_TYPE_TWSM = "0";
    
    /**
     * 1-区县
     */
    String ORG_TYPE_DISTRICT = "1";
    
    /**
     * 2-学校
     */
    String ORG_TYPE_SCHOOL = "2";
    
    /**
     * 3-城市
     */
    String ORG_TYPE_CITY = "3";
    
    /**
     * 4-省份
     */
    String ORG_TYPE_PROVICE = "4";
    
    
    /**
     * 默认的游客角色ID
     */
    String TOURIST_ROLE_ID = "1000000000";
    
    /**
     * 管理员角色ID
     */
    String ADMIN_ROLE_ID = "1000000001";
    
    /**
     * 教师角色ID
     */
    String TEACHER_ROLE_ID = "1000000002";
    
    /**
     * 学生角色ID
     */
    String STUDENT_ROLE_ID = "1000000003";
    
    /**
     * 家长角色ID
     */
    String PARENT_ROLE_ID = "1000000004";
    
    /**
     * 平台管理员角色ID
     */
    String TW_ADMIN_ROLE_ID = "1000000005";
    
    /**
     * 区县管理员角色ID
     */
    String AREA_ADMIN_ROLE_ID = "1000000006";
    
    /**
     * 学校管理员角色ID
     */
    String SCHOOL_ADMIN_ROLE_ID = "1000000007";
    
    /**
     * 开发者角色
     */
    String DEVELOPER_ROLE_ID = "1000000008";
    
    /**
     * 用户注册的短信验证码标识
     */
    String REGISTER_CODE_PREFIX = "register_code_";
    
    /**
     * 用户修改密码的短信验证码标识
     */
    String FINDPWD_CODE_PREFIX = "findpwd_code_";
    
    /**
     * http头中客户端语言
     */
    String HTTP_HEAD_CLIENT_LANGUAGE = "X-Client-Language";
    
    /**
     * http头中用户id
     */
    String HTTP_HEAD_USER_ID = "X-User-Account";
    /**
     * http头中用户来源
     */
    String HTTP_HEAD_USER_SOURCE = "X-User-Source";

    /**
     * http头中身份证识别是否开启
     */
    String HTTP_HEAD_IDCRT_SWITCH = "X-Idcrt-Switch";
    
    /**
     * http头中租户id
     */
    String HTTP_HEAD_TENANT_ID = "Tenant-Id";
    
    /**
     * http头中客户端id
     */
    String HTTP_HEAD_CLIENT_ID = "X-Client-Id";
    
    /**
     * http头中Token
     */
    String HTTP_HEAD_ACCESS_TOKEN = "Access-Token";
    
    /**
     * http头中来源记录ID
     */
    String HTTP_HEAD_PARENT_LOG_ID = "Parent-LogId";
    
    /**
     * 学段名称
     */
    String DICT_SCHOOL_SECTION = "SCHOOL_SECTION";
    
    /**
     * 学科名称
     */
    String DICT_SUBJECT = "SUBJECT";
    
    /**
     * 学校
     */
    String SCHOOL_ACCESSTYPE = "1"; 
    /**
     * 班级
     */
    String CLASS_ACCESSTYPE = "2";
    
    /**
     * 应用权限的用户类型
     */
    String APP_AUTH_USETYPE_ONE = "1";
    /**
     * Second app-permission user type; the same "2" also means class access type, teacher use type
     * and link application type elsewhere in this interface.
     */
    String APP_AUTH_USETYPE_TWO = "2";
    /**
     * Third app-permission user type; "3" also serves as the parent use type, so compare it only
     * against fields of the same kind.
     */
    String APP_AUTH_USETYPE_THREE = "3";
    
    /**
     * 学生
     */  
    String STU_USETYPE_ONE = "1";    
    /**
     * 老师
     */
    String TEACHER_USETYPE_TWO = "2"; 
    /**
     *家长
     */
    String PARENT_USETYPE_THREE = "3"; 
    /**
     * 应用类型
     */
    String APPLICATION_TYPE_NOMRAL = "1";//一般应用
    /**
     * Marks an application entry as a quick link, as opposed to APPLICATION_TYPE_NOMRAL "1".
     */
    String APPLICATION_TYPE_LINK = "2";//快捷连接


    //记录的状态
    String NEW_RECORD = "NEW_RECORD";
}
