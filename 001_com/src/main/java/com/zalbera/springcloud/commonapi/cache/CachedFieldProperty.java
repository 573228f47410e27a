/*
 * Holds what is needed to fill one field marked with @CacheField: the getter that yields the cache
 * key, the setter that receives the cached value, a type string naming the cache group, and
 * optionally a getter on a mapped class plus keys to skip. The first constructor takes parts that
 * are already resolved, as CachedFieldPropertyManager builds them. The second resolves the methods
 * itself from JavaBeans property names. After construction the instance is only read through its
 * getters.
 */
package com.zalbera.springcloud.commonapi.cache;

import java.beans.PropertyDescriptor;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * cachedfield的属性封装
 */
public class CachedFieldProperty
{
    /**
     * Cache group name; the second constructor always sets it to the mapped class's fully
     * qualified name.
     */
    private String type;

    private Method getMethod;

    private Method setMethod;

    /**
     * Starts as an empty set, so callers get an empty set rather than null when no ignore keys
     * were given.
     */
    private Set<String> ignoreKeySet = new HashSet<>();

    private Class<?> mappedClass;

    private Method mappedFieldGetter;
    
    private String associatedFieldName;

    public CachedFieldProperty(
        String keyType, Method getmethod, Method setmethod, Class<?> mappedClass, Method mappedFieldGetter,
        String associatedFieldName, String ... ignoreKeys)
    {
        this.type = keyType;
        this.getMethod = getmethod;
        this.setMethod = setmethod;
        this.mappedClass = mappedClass;
        this.mappedFieldGetter = mappedFieldGetter;
        // An empty name counts as absent and leaves the field null.
        if (null != associatedFieldName && associatedFieldName.length() > 0)
        {
            this.associatedFieldName = associatedFieldName;
        }
        if (null != ignoreKeys && ignoreKeys.length > 0)
        {
            this.ignoreKeySet = new HashSet<>(Arrays.asList(ignoreKeys));
        }
    }

    /**
     * The key getter comes from property keyName and the setter from property targetField, both on
     * targetClass; e.g. keyName "studentId" resolves getStudentId and targetField "student"
     * resolves setStudent.
     */
    public CachedFieldProperty(
        Class<?> targetClass, String keyName, String targetField, Class<?> mappedClass, String mappedFieldName)
    {
        this.type = mappedClass.getName();
        this.mappedClass = mappedClass;
        try
        {
            // Methods are found by JavaBeans introspection. A property that fails throws, with its
            // cause.
            PropertyDescriptor pd = new PropertyDescriptor(keyName, targetClass);
            this.getMethod = pd.getReadMethod();

            pd = new PropertyDescriptor(targetField, targetClass);
            this.setMethod = pd.getWriteMethod();

            // 映射类中指定字段的getter
            if (null != mappedFieldName && mappedFieldName.length() > 0)
            {
                pd = new PropertyDescriptor(mappedFieldName, mappedClass);
                this.mappedFieldGetter = pd.getReadMethod();
            }
        }
        catch (Exception e)
        {
            // Checked introspection exceptions are rethrown unchecked, so construction never
            // returns a half-filled instance.
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * @see type
     */
    public String getType()
    {
        return type;
    }

    /**
     * @see getMethod
     */
    public Method getGetMethod()
    {
        return getMethod;
    }

    /**
     * @see setMethod
     */
    public Method getSetMethod()
    {
        return setMethod;
    }

    /**
     * @see mappedClass
     */
    public Class<?> getMappedClass()
    {
        return mappedClass;
    }

    /**
     * @see mappedFieldGetter
     */
    public Method getMappedFieldGetter()
    {
        return mappedFieldGetter;
    }

    /**
     * @see associatedFieldName
     */
    public String getAssociatedFieldName()
    {
        return associatedFieldName;
    }

    /**
     * @see ignoreKeySet
     */
    public Set<String> getIgnoreKeySet()
    {
        return ignoreKeySet;
    }
}
