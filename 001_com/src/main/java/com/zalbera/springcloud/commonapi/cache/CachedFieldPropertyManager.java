package com.zalbera.springcloud.commonapi.cache;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 带有@CacheField注解类的相关属性管理
 */
public class CachedFieldPropertyManager
{

    /**
     * One entry per class, holding its own annotated fields plus those of its superclasses. An
     * entry is filled on the first lookup.
     */
    private static final Map<Class<?>, Set<CachedFieldProperty>> cacheFieldMap = new ConcurrentHashMap<>();

    /**
     * 获取标注相应注解的property
     * 
     * @param classs 相应的类
     * @return 所有标注注解的字段properties
     * @throws SecurityException
     * @throws NoSuchMethodException
     */
    public static Set<CachedFieldProperty> getCachedFieldPropertys(Class<?> classs)
        throws SecurityException, NoSuchMethodException
    {

        Set<CachedFieldProperty> propertySet = cacheFieldMap.get(classs);
        if (null == propertySet)
        {
            propertySet = new HashSet<>();

            Field fileds[] = classs.getDeclaredFields();
            CacheField cacheFile = null;
            for (Field field : fileds)
            {
                cacheFile = field.getAnnotation(CacheField.class);
                if (null != cacheFile)
                {
                    // A separate entity class is used only for ENTITYINFO_ALL with a mappedClass
                    // other than the String default. Otherwise the field's own type is used.
                    boolean assignEntity =
                        cacheFile.cacheType() == CacheType.ENTITYINFO_ALL && !String.class.equals(cacheFile.mappedClass());

                    Class<?> mappedClass = assignEntity ? cacheFile.mappedClass() : field.getType();
                    // Dictionary types are keyed by the enum name, entity types by the full class
                    // name.
                    String type = cacheFile.cacheType() == CacheType.ENTITYINFO_ALL ? mappedClass.getName()
                        : cacheFile.cacheType().toString();

                    String keyName = cacheFile.keyName();
                    String nameField = field.getName();
                    // E.g. keyName "student" gives getStudent(), and field "studentName" gives
                    // setStudentName(fieldType). Both must be public or NoSuchMethodException is
                    // thrown. An empty keyName throws StringIndexOutOfBoundsException.
                    String getMothodName = "get" + keyName.substring(0, 1).toUpperCase() + keyName.substring(1);
                    String setMothodName = "set" + nameField.substring(0, 1).toUpperCase() + nameField.substring(1);

                    Method getMethod = classs.getMethod(getMothodName);
                    Method setMethod = classs.getMethod(setMothodName, field.getType());

                    Method mappedFieldGetter = null;

                    if (List.class.isAssignableFrom(field.getType()))
                    {
                        // List字段的类型后追加引用字段名
                        if (null != cacheFile.associatedFieldName() && cacheFile.associatedFieldName().length() > 0)
                        {
                            // E.g. associatedFieldName "subjectIds" with dictionary type
                            // DICTITEM_NAME_TYPE_SUBJECT_VALUE gives
                            // "DICTITEM_NAME_TYPE_SUBJECT_VALUE#subjectIds".
                            type += "#" + cacheFile.associatedFieldName();
                        }
                        else
                        {
                            type += "#" + keyName;
                        }
                    }

                    // Resolved only for a real entity class, otherwise left null.
                    if (assignEntity && null != cacheFile.mappedFieldName() && cacheFile.mappedFieldName().length() > 0)
                    {
                        mappedFieldGetter = mappedClass.getMethod("get"
                            + cacheFile.mappedFieldName().substring(0, 1).toUpperCase() + cacheFile.mappedFieldName().substring(1));
                    }

                    CachedFieldProperty fieldProperty = new CachedFieldProperty(
                        type, getMethod, setMethod, mappedClass, mappedFieldGetter, cacheFile.associatedFieldName(),
                        cacheFile.ignoreKeys());

                    // CachedFieldProperty does not override equals, so every annotated field adds
                    // its own entry.
                    propertySet.add(fieldProperty);
                }
            }
            // 获取父类的字段注解
            if (null != classs.getSuperclass()
                && !classs.getSuperclass().getName().equals("java.lang.Object"))
            {
                // Walks up the hierarchy. Each superclass is cached under its own key before its
                // properties are merged in here.
                Set<CachedFieldProperty> supperSet = getCachedFieldPropertys(classs.getSuperclass());
                if (null != supperSet && !supperSet.isEmpty())
                {
                    propertySet.addAll(supperSet);
                }
            }
            // 加入到缓存中方便加快效率
            cacheFieldMap.put(classs, propertySet);
            return propertySet;
        }

        return cacheFieldMap.get(classs);
    }
}
