package com.zalbera.springcloud.commonapi.cache;

/**
 * 缓存类型 1)可定义需要使用的字典类型放入到DictCache中，系统根据字典类型缓存具体的字典项 <br>
 * 2)可以存储实体中的字段
 * 
 */
public enum CacheType
{

    /** 字典项 - 缓存使用格式 类型 + 字典值 */
    DICTITEM_NAME_TYPE_SUBJECT_VALUE,

    /** 字典项 - 缓存使用格式 类型 + 字典值 */
    DICTITEM_NAME_TYPE_SCHOOL_SECTION_VALUE,

    /** 字典项 - 缓存使用格式 类型 + 字典值 */
    DICTITEM_NAME_TYPE_SCHOOL_TYPE_VALUE,

    /** 字典项 - 缓存使用格式 类型 + 字典值 */
    DICTITEM_NAME_TYPE_USER_SOURCE_VALUE,
    
    /**
     * 缓存实体的信息，{@link CacheField @CacheField}中指定class<br/>
     * 缓存的Key为主键<br>
     * 缓存的value为实体的objectJson
     */
    ENTITYINFO_ALL;
}
