/*
 * Scans a class and its superclasses for fields marked with @CacheField, turns each one into a
 * CachedFieldProperty, and keeps the result per class in a static map shared by every caller.
 * Getter and setter names are built by upper-casing the first letter of the annotation's keyName
 * and of the field name, then looked up as public methods, so a missing accessor raises
 * NoSuchMethodException. Superclasses are handled by recursion, which also stores an entry for
 * each superclass.
 */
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

    private static final Map<Class<?>, Set<CachedFieldProperty>> cacheFieldMap = new ConcurrentHashMap<>();

    /**
     * 获取标注相应注解的property
     * 
     * @param clazz 相应的类
     * @return 所有标注注解的字段properties
     * @throws SecurityException
     * @throws NoSuchMethodException
     */
    public static Set<CachedFieldProperty> getCachedFieldPropertys(Class<?> clazz)
        throws SecurityException, NoSuchMethodException
    {

        Set<CachedFieldProperty> propertySet = cacheFieldMap.get(clazz);
        // Only a miss triggers the reflective scan; later calls for the same class get the stored
        // set.
        if (null == propertySet)
        {
            propertySet = new HashSet<>();

            Field fields[] = clazz.getDeclaredFields();
            CacheField cacheField = null;
            for (Field field : fields)
            {
                cacheField = field.getAnnotation(CacheField.class);
                if (null != cacheField)
                {
                    // True only when the entity class is named explicitly, because String is the
                    // annotation's default mappedClass and so marks it as unset.
                    boolean assignEntity =
                        cacheField.cacheType() == CacheType.ENTITYINFO_ALL && !String.class.equals(cacheField.mappedClass());

                    Class<?> mappedClass = assignEntity ? cacheField.mappedClass() : field.getType();
                    String type = cacheField.cacheType() == CacheType.ENTITYINFO_ALL ? mappedClass.getName()
                        : cacheField.cacheType().toString();

                    String keyName = cacheField.keyName();
                    String nameField = field.getName();
                    // Example: field List<Student> students with cacheType
                    // DICTITEM_NAME_TYPE_SUBJECT_VALUE and keyName "studentId" gets getter
                    // getStudentId, setter setStudents(List) and type
                    // "DICTITEM_NAME_TYPE_SUBJECT_VALUE#studentId".
                    String getMethodName = "get" + keyName.substring(0, 1).toUpperCase() + keyName.substring(1);
                    String setMethodName = "set" + nameField.substring(0, 1).toUpperCase() + nameField.substring(1);

                    Method getMethod = clazz.getMethod(getMethodName);
                    Method setMethod = clazz.getMethod(setMethodName, field.getType());

                    Method mappedFieldGetter = null;

                    // List fields get a suffix on their type string, so list fields keyed
                    // differently stay apart; a non-empty associatedFieldName takes precedence
                    // over keyName.
                    if (List.class.isAssignableFrom(field.getType()))
                    {
                        // List字段的类型后追加引用字段名
                        if (null != cacheField.associatedFieldName() && cacheField.associatedFieldName().length() > 0)
                        {
                            type += "#" + cacheField.associatedFieldName();
                        }
                        else
                        {
                            type += "#" + keyName;
                        }
                    }

                    // A mapped getter is resolved only for an explicitly named entity class; with
                    // the default mappedClass, mappedFieldName is ignored.
                    if (assignEntity && null != cacheField.mappedFieldName() && cacheField.mappedFieldName().length() > 0)
                    {
                        mappedFieldGetter = mappedClass.getMethod("get"
                            + cacheField.mappedFieldName().substring(0, 1).toUpperCase() + cacheField.mappedFieldName().substring(1));
                    }

                    CachedFieldProperty fieldProperty = new CachedFieldProperty(
                        type, getMethod, setMethod, mappedClass, mappedFieldGetter, cacheField.associatedFieldName(),
                        cacheField.ignoreKeys());

                    propertySet.add(fieldProperty);
                }
            }
            // 获取父类的字段注解
            if (null != clazz.getSuperclass()
                && !clazz.getSuperclass().getName().equals("java.lang.Object"))
            {
                // Recursion stops at Object, and also wherever getSuperclass returns null.
                Set<CachedFieldProperty> superSet = getCachedFieldPropertys(clazz.getSuperclass());
                if (null != superSet && !superSet.isEmpty())
                {
                    // Inherited annotated fields end up in the same set as the subclass's own
                    // fields.
                    propertySet.addAll(superSet);
                }
            }
            // 加入到缓存中方便加快效率
            cacheFieldMap.put(clazz, propertySet);
            return propertySet;
        }

        return cacheFieldMap.get(clazz);
    }
}
