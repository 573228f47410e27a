package com.zalbera.springcloud.commonapi.cache;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 需要缓存的字段
 */
@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
@Documented
public @interface CacheField
{
    /**
     * key的字段名称，用于生成getMethod，比如：keyName 为 student，那么getMethod名称就是 getStudent
     * 
     * @return
     */
    public String keyName();

    /**
     * 忽略的key
     * @return
     */
    public String [] ignoreKeys() default {};
    
  /**
     * 缓存类型
     * 
     * @return
     */
    public CacheType cacheType();

    /**
     * 默认实体信息
     * 
     * @return
     */
    public Class<?> mappedClass() default String.class;
    
    /**
     * 字段
     * @return
     */
    public String mappedFieldName() default "";

    /**
     * 引用字段，一般在List的时候使用
     * @return
     */
    public String associatedFieldName() default "";

}
