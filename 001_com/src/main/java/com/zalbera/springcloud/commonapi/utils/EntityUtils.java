/*
 * Static helpers for entity objects, in three parts: reflection over JavaBean properties and
 * @Id-annotated fields, with per-class lookups kept in concurrent maps; a thin layer that routes
 * add, update, delete, search and count calls to the ICommonMicroApi registered under an entity's
 * class name; and a builder that turns a QueryTree into an MD5 cache key. Each persistence method
 * first resolves the target class, taking an explicit class argument before the object's or query
 * tree's class. It then refuses a class lacking a javax.persistence.Table annotation or a
 * registered API. Returned objects not already of the caller's type are converted by a Gson JSON
 * round-trip. getCondition and getOrderByClause supply the text fragments from which the cache key
 * is assembled.
 */
package com.zalbera.springcloud.commonapi.utils;

import com.zalbera.springcloud.commonapi.base.ICommonMicroApi;
import com.zalbera.springcloud.commonapi.base.request.AddOrUpdateRequest;
import com.zalbera.springcloud.commonapi.base.response.Response;
import com.zalbera.springcloud.commonapi.query.OrderMethod;
import com.zalbera.springcloud.commonapi.query.Pagination;
import com.zalbera.springcloud.commonapi.query.QueryCondition;
import com.zalbera.springcloud.commonapi.query.QueryTree;
import com.zalbera.springcloud.commonapi.utils.encrypt.MD5Encrypt;

import java.beans.PropertyDescriptor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Type;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.persistence.Id;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;

import sun.reflect.generics.reflectiveObjects.ParameterizedTypeImpl;

public class EntityUtils {

    /**
     * Orders query conditions by their lower-cased field-and-operator text, so AND-ed conditions
     * given in any order produce the same cache key in getKeyByQueryTree. Two conditions with the
     * same field and operator compare equal and keep their relative order, since Collections.sort
     * is stable.
     */
    private final static Comparator<QueryCondition> comparator = (QueryCondition o1, QueryCondition o2) -> getCondition(o1).toLowerCase().compareTo(getCondition(o2).toLowerCase());

    /**
     * 用于缓存实体对象主键Method
     */
    private static Map<Class<?>, Method[]> keyReadMethodsMap = new ConcurrentHashMap<>();

    /**
     * 实体对象的主键字段缓存
     */
    private static Map<Class<?>, Field> keyFieldMap = new ConcurrentHashMap<>();

    /**
     * 缓存实体对象的getter/setter
     */
    private static Map<Class<?>, Map<String, Method[]>> fieldGSettersMap = new ConcurrentHashMap<>();

    /**
     * 用于将原始对象（orig）中不为空的信息复制到目的对象（dest）中（仅限目的对象中相应字段为空时）；多个原始对象将合并操作目的对象，不同的原始对象之间无叠加操作
     *
     * @param dest  目的对象
     * @param origs 原始对象
     * @return
     */
    public static <T> T fillBlankField(T dest, T... origs) {
        // Nothing is copied when dest is null or no sources are given, and dest is returned as is.
        // The getter/setter map comes from dest's class, so each source is read through dest's
        // getters; a source whose class lacks such a getter makes that invoke throw, and the
        // failure is swallowed per property.
        if (null != dest && null != origs && origs.length > 0) {
            Map<String, Method[]> gSetterMap = getGSetterMap(dest.getClass());
            // Sources are applied in order, and a property filled by an earlier source is no
            // longer blank, so the first source with a non-blank value wins. Example: dest.name is
            // null, origs[0].name is "" and origs[1].name is "Ann"; the first is skipped as blank,
            // the second fills "Ann", and a third source cannot overwrite it.
            for (T orig : origs) {
                for (Method[] methods : gSetterMap.values()) {
                    // Only properties with both a getter and a setter take part; a field whose
                    // descriptor could not be built holds a pair of nulls and is skipped.
                    if (null != methods && methods.length == 2 && methods[0] != null && methods[1] != null) {
                        try {
                            Object value = methods[0].invoke(dest);
                            // Blank means null, or a value whose toString() is empty or
                            // whitespace, so a number or other non-string property counts as blank
                            // only when null.
                            if (null == value || StringUtils.isBlank(value.toString())) {
                                value = methods[0].invoke(orig);
                                if (null != value && StringUtils.isNotBlank(value.toString())) {
                                    methods[1].invoke(dest, value);
                                }
                            }
                        } catch (Exception e) {
                        }
                    }
                }
            }
        }
        return dest;
    }

    /**
     * Returns the map held in fieldGSettersMap for the class when one is present; otherwise builds
     * a map from every field name declared on the class and its superclasses to a two-slot array,
     * getter first and setter second.
     */
    public static Map<String, Method[]> getGSetterMap(Class<?> clazz) {
        Map<String, Method[]> gSetterMap = fieldGSettersMap.get(clazz);
        if (null == gSetterMap) {
            gSetterMap = new HashMap<String, Method[]>();
            List<Field> fieldList = new ArrayList<Field>();
            Class<?> tempClass = clazz;
            // The walk stops at Object, or when getSuperclass returns null as it does for
            // interfaces, so Object itself contributes no entries.
            while (null != tempClass && !tempClass.getName().toLowerCase().equals("java.lang.object")) {
                fieldList.addAll(Arrays.asList(tempClass.getDeclaredFields()));
                tempClass = tempClass.getSuperclass(); //得到父类,然后赋给自己
            }
            for (Field field : fieldList) {
                try {
                    Method[] methods = new Method[2];
                    // The array is put before the PropertyDescriptor is built, so a field without
                    // a matching JavaBean getter and setter still gets an entry whose slots stay
                    // null when the constructor throws. The descriptor is built against clazz
                    // rather than the declaring class, so accessors inherited from a superclass
                    // are found.
                    gSetterMap.put(field.getName(), methods);
                    PropertyDescriptor pd = new PropertyDescriptor(field.getName(), clazz);
                    methods[0] = pd.getReadMethod();
                    methods[1] = pd.getWriteMethod();
                } catch (Exception e) {
                }
            }
        }
        return gSetterMap;
    }

    public static String getKey(Object object) {
        if (null == object) {
            return null;
        }
        Method methods[] = getKeyReadMethods(object.getClass());
        if (null != methods && methods.length == 1) {
            try {
                Object value = methods[0].invoke(object);
                return null == value ? null : value.toString();
            } catch (Exception e) {
            }
        }
        return null;
    }

    /**
     * Map instances are read by key rather than by property, so the same call works on beans and
     * maps. Beans are read through the getter found by getGSetterMap, and a name with no getter
     * gives null.
     */
    public static Object getFieldValue(String fieldName, Object object) {
        if (StringUtils.isEmpty(fieldName) || null == object) {
            return null;
        }
        if (object instanceof Map) {
            return ((Map) object).get(fieldName);
        }
        try {
            Map<String, Method[]> gSetterMap = getGSetterMap(object.getClass());
            Method[] methods = gSetterMap.get(fieldName);
            if (null == methods || methods.length <= 0 || null == methods[0]) {
                return null;
            }
            return methods[0].invoke(object);
        } catch (Exception e) {
            // A failing getter is reported on standard error and treated as an absent value.
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Renders a property value as a SQL literal. Strings are escaped by escapeSql and wrapped in
     * single quotes. Dates are formatted as yyyy-MM-dd HH:mm:ss in the JVM's default time zone and
     * quoted. A missing value becomes the bare text NULL. Other types, such as Integer or
     * BigDecimal, are returned unchanged.
     */
    public static Object getSqlParameter(String fieldName, Object object) {
        Object value = getFieldValue(fieldName, object);
        if (null != value) {
            if (value instanceof String) {
                // Example: the value O'Brien becomes 'O''Brien', since escapeSql doubles single
                // quotes.
                value = "'" + StringEscapeUtils.escapeSql(value.toString()) + "'";
            } else if (value instanceof Date) {
                // Creating the formatter per call keeps this static method free of shared
                // SimpleDateFormat state, which is not thread-safe.
                SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                value = "'" + formatter.format(value) + "'";
            } else if (value instanceof Long
                    && (fieldName.toLowerCase().endsWith("date") || fieldName.toLowerCase().endsWith("time"))) {
                // A Long is treated as epoch milliseconds only when the field name ends in date or
                // time, ignoring case, as in createTime or birthDate; SimpleDateFormat.format
                // accepts a Number as milliseconds. A Long on any other field, such as userId, is
                // returned as the number itself.
                SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                value = "'" + formatter.format(value) + "'";
            }
        } else {
            value = "NULL";
        }
        return value;
    }

    public static String getKey(Object object, String separator) {
        if (null == object) {
            return null;
        }
        Method methods[] = getKeyReadMethods(object.getClass());
        if (null == methods || methods.length == 0) {
            return null;
        }
        try {
            String[] keys = new String[methods.length];
            for (int i = 0; i < methods.length; i++) {
                Object key = methods[i].invoke(object);
                keys[i] = String.valueOf(key);
            }
            return StringUtils.join(keys, separator);
        } catch (Exception e) {
        }
        return null;
    }

    public static String getKeyFieldName(Class<?> clazz) {
        Field keyField = keyFieldMap.get(clazz);
        if (null == keyField) {
            Field[] declaredFields = clazz.getDeclaredFields();
            for (Field field : declaredFields) {
                if (isKeyField(field)) {
                    keyField = field;
                    keyFieldMap.put(clazz, field);
                    break;
                }
            }
        }
        return null == keyField ? null : keyField.getName();
    }

    public static Method[] getKeyReadMethods(Class<?> clazz) {
        Method methods[] = keyReadMethodsMap.get(clazz);
        if (null == methods) {
            try {
                List<Field> keyFieldList = new ArrayList<Field>();
                Field[] declaredFields = clazz.getDeclaredFields();
                for (Field field : declaredFields) {
                    if (isKeyField(field)) {
                        keyFieldList.add(field);
                    }
                }
                if (!keyFieldList.isEmpty()) {
                    Collections.sort(keyFieldList, new Comparator<Field>() {

                        @Override
                        public int compare(Field o1, Field o2) {
                            return o1.getName().compareTo(o2.getName());
                        }
                    });
                    methods = new Method[keyFieldList.size()];
                    for (int i = 0; i < keyFieldList.size(); i++) {
                        // Each descriptor needs both a getter and a setter for the key field. If
                        // either is missing, the exception is printed and nothing is cached for
                        // the class.
                        PropertyDescriptor pd = new PropertyDescriptor(keyFieldList.get(i).getName(), clazz);
                        methods[i] = pd.getReadMethod();
                    }
                    keyReadMethodsMap.put(clazz, methods);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return methods;
    }

    private static boolean isKeyField(Field field) {
        // A field counts as a key only when it carries the javax.persistence.Id annotation
        // directly.
        return null != field.getAnnotation(Id.class);
    }

    /**
     * Finds the first type argument that clazz supplies to superClazz, searching depth-first.
     * Generic interfaces come first, matched by exact raw type and otherwise searched recursively;
     * the generic superclass comes next, matched when superClazz is assignable from its raw type.
     * Example: for class A extends B implements C<D>, getGenericType(A.class, C.class) returns D
     * before B is examined. Null comes back for a null or Object class, or when nothing matches.
     */
    public static Class<?> getGenericType(Class<?> clazz, Class<?> superClazz) {
        if (null == clazz || clazz.equals(Object.class)) {
            return null;
        }
        Class<?> gt = null;
        Type[] tps = clazz.getGenericInterfaces();
        if (null != tps && tps.length > 0) {
            for (Type tp : tps) {
                if (tp instanceof ParameterizedTypeImpl && ((ParameterizedTypeImpl) tp).getRawType().equals(superClazz)) {
                    ParameterizedTypeImpl pti = (ParameterizedTypeImpl) tp;
                    Type[] args = pti.getActualTypeArguments();
                    if (null != args && args.length > 0) {
                        return (Class<?>) args[0];
                    }
                } else {
                    // A non-matching interface is unwrapped to its raw class and searched
                    // recursively, so a type argument given to a super-interface is found too.
                    if ((gt = getGenericType((Class<?>) (tp instanceof ParameterizedTypeImpl ? ((ParameterizedTypeImpl) tp).getRawType() : tp), superClazz)) != null) {
                        return gt;
                    }
                }
            }
        }
        Type st = clazz.getGenericSuperclass();
        if (null != st) {
            // For the superclass, assignability rather than equality is tested, so a superClazz
            // that is an ancestor of the superclass's raw type also matches and yields that
            // superclass's first type argument.
            if (st instanceof ParameterizedTypeImpl && superClazz.isAssignableFrom(((ParameterizedTypeImpl) st).getRawType())) {
                ParameterizedTypeImpl pti = (ParameterizedTypeImpl) st;
                Type[] args = pti.getActualTypeArguments();
                if (null != args && args.length > 0) {
                    return (Class<?>) args[0];
                }
            } else {
                // A non-parameterized superclass is a plain Class and is searched directly. The
                // recursion ends at Object, or at an interface, whose generic superclass is null.
                if ((gt = getGenericType((Class<?>) (st instanceof ParameterizedTypeImpl ? ((ParameterizedTypeImpl) st).getRawType() : st), superClazz)) != null) {
                    return gt;
                }
            }
        }
        return gt;
    }

    /**
     * 用于将实体对象保持到数据库中
     *
     * @param o
     * @param classes 明确指定持久化实体类型
     * @return
     */
    public static <T> Response<T> add(T o, Class<?>... classes) {
        if (null == o) {
            // Across these persistence helpers, code 10000 marks missing input and code 404 marks
            // an unsupported class.
            return new Response<T>("10000", "实体对象为空");
        }
        // An explicit first class argument wins over the object's runtime class, so an instance
        // can be persisted under another class's name; a null first element falls back to
        // o.getClass().
        Class<?> clazz = null != classes && classes.length > 0 && null != classes[0] ? classes[0] : o.getClass();
        // The API lookup is keyed by the class's fully qualified name, and the same name is passed
        // to the remote call to select the entity type.
        ICommonMicroApi iCommonMicroApi = CacheFillingUtils.getICommonMicroApi(clazz.getName());
        // Both conditions must hold: the class carries @Table and an API is registered for it.
        // Otherwise the call ends with 404 and nothing is sent.
        if (null != clazz.getAnnotation(javax.persistence.Table.class) && null != iCommonMicroApi) {
            Response<Object> rsp = iCommonMicroApi.add(o, clazz.getName());
            Response<T> returnRsp = new Response<T>();
            // Only the server result and the entity are copied into the typed response; other
            // parts of rsp are not carried over.
            returnRsp.setServerResult(rsp.getServerResult());
            if (ValidatorUtil.validateResponseEntity(rsp)) {
                // When the returned entity is not an instance of o's class, it is serialised with
                // Gson and parsed into o's class, so the caller receives the typed object.
                if (!o.getClass().isAssignableFrom(rsp.getResponseEntity().getClass())) {
                    returnRsp.setResponseEntity(GsonUtil.fromJson(GsonUtil.toJson(rsp.getResponseEntity()), o.getClass()));
                } else {
                    returnRsp.setResponseEntity((T) rsp.getResponseEntity());
                }
            }
            return returnRsp;
        }
        return new Response<T>("404", "当前方法不支持该实体对象持久化");
    }

    /**
     * @param list
     * @param classes 明确指定持久化实体类型
     * @return
     */
    public static Response<Object> batchAdd(List<Object> list, Class<?>... classes) {
        // An empty list, or one whose first element is null, ends with code 10000. The first
        // element also fixes the entity class when none is given, and the type that returned
        // elements are converted to.
        if (!CollectionUtils.isEmpty(list) && null != list.get(0)) {
            Class<?> clazz = null != classes && classes.length > 0 && null != classes[0] ? classes[0] : list.get(0).getClass();
            ICommonMicroApi iCommonMicroApi = CacheFillingUtils.getICommonMicroApi(clazz.getName());
            if (null != clazz.getAnnotation(javax.persistence.Table.class) && null != iCommonMicroApi) {
                Response<Object> rsp = iCommonMicroApi.batchAdd(list, clazz.getName());
                if (ValidatorUtil.validateResponsePage(rsp)) {
                    List<Object> returnList = new ArrayList<Object>();
                    // Each returned element not already an instance of the first input element's
                    // class is converted by a Gson round-trip, and the converted list replaces the
                    // page's list in the same response.
                    for (Object o : rsp.getPageInfo().getList()) {
                        if (!list.get(0).getClass().isAssignableFrom(o.getClass())) {
                            o = GsonUtil.fromJson(GsonUtil.toJson(o), list.get(0).getClass());
                        }
                        returnList.add(o);
                    }
                    rsp.getPageInfo().setList(returnList);
                }
                return rsp;
            }
            return new Response<Object>("404", "当前方法不支持该实体对象持久化");
        }
        return new Response<Object>("10000", "实体列表为空");
    }

    /**
     * 用于将实体对象更新至数据库
     *
     * @param list
     * @param classes 明确指定持久化实体类型
     * @return
     */
    public static Response<Object> batchUpdate(List<Object> list, Class<?>... classes) {
        // Follows batchAdd step for step but calls the API's batchUpdate; the class choice and the
        // element conversion work the same way.
        if (!CollectionUtils.isEmpty(list) && null != list.get(0)) {
            Class<?> clazz = null != classes && classes.length > 0 && null != classes[0] ? classes[0] : list.get(0).getClass();
            ICommonMicroApi iCommonMicroApi = CacheFillingUtils.getICommonMicroApi(clazz.getName());
            if (null != clazz.getAnnotation(javax.persistence.Table.class) && null != iCommonMicroApi) {
                Response<Object> rsp = iCommonMicroApi.batchUpdate(list, clazz.getName());
                if (ValidatorUtil.validateResponsePage(rsp)) {
                    List<Object> returnList = new ArrayList<Object>();
                    for (Object o : rsp.getPageInfo().getList()) {
                        if (!list.get(0).getClass().isAssignableFrom(o.getClass())) {
                            o = GsonUtil.fromJson(GsonUtil.toJson(o), list.get(0).getClass());
                        }
                        returnList.add(o);
                    }
                    rsp.getPageInfo().setList(returnList);
                }
                return rsp;
            }
            return new Response<Object>("404", "当前方法不支持该实体对象持久化");
        }
        return new Response<Object>("10000", "实体列表为空");
    }

    /**
     * 根据entity & class删除指定数据
     *
     * @param o
     * @param classes 明确指定持久化实体类型
     * @return
     */
    public static Response<Object> delete(Object o, Class<?>... classes) {
        if (null == o) {
            return new Response<Object>("10000", "实体对象为空");
        }
        Class<?> clazz = null != classes && classes.length > 0 && null != classes[0] ? classes[0] : o.getClass();
        ICommonMicroApi iCommonMicroApi = CacheFillingUtils.getICommonMicroApi(clazz.getName());
        if (null != clazz.getAnnotation(javax.persistence.Table.class) && null != iCommonMicroApi) {
            // The API's response is returned unchanged, with no conversion of its content.
            return iCommonMicroApi.delete(o, clazz.getName());
        }
        return new Response<Object>("404", "当前方法不支持该实体对象删除");
    }

    public static Response<Object> deleteByEntity(Object o, Class<?>... classes) {
        if (null == o) {
            return new Response<Object>("10000", "实体对象为空");
        }
        Class<?> clazz = null != classes && classes.length > 0 && null != classes[0] ? classes[0] : o.getClass();
        ICommonMicroApi iCommonMicroApi = CacheFillingUtils.getICommonMicroApi(clazz.getName());
        if (null != clazz.getAnnotation(javax.persistence.Table.class) && null != iCommonMicroApi) {
            // Same checks as delete, but calls deleteByEntity and returns the API's response as
            // is.
            return iCommonMicroApi.deleteByEntity(o, clazz.getName());
        }
        return new Response<Object>("404", "当前方法不支持该实体对象删除");
    }

    /**
     * 根据querytree & class删除指定数据
     *
     * @param queryTree
     * @param classes 明确指定持久化实体类型
     * @return
     */
    public static Response<Object> deleteByQueryTree(QueryTree queryTree, Class<?>... classes) {
        // A query tree without conditions is refused with 10000 before any API call, so this
        // method never sends a delete that has no condition.
        if (null == queryTree || CollectionUtils.isEmpty(queryTree.getConditions())) {
            return new Response<Object>("10000", "条件为空");
        }
        // Here the fallback class is the one set on the query tree. With neither that nor an
        // explicit class, the call ends with 10000.
        Class<?> clazz = null != classes && classes.length > 0 && null != classes[0] ? classes[0] : queryTree.getClazz();
        if (null == clazz) {
            return new Response<Object>("10000", "未指定class");
        }
        ICommonMicroApi iCommonMicroApi = CacheFillingUtils.getICommonMicroApi(clazz.getName());
        if (null != clazz.getAnnotation(javax.persistence.Table.class) && null != iCommonMicroApi) {
            return iCommonMicroApi.deleteByQueryTree(queryTree, clazz.getName());
        }
        return new Response<Object>("404", "当前方法不支持该实体对象删除");
    }

    /**
     * 根据当前实体对象更新数据（无条件）
     *
     * @param o
     * @param classes 明确指定持久化实体类型
     * @return
     */
    public static Response<Object> update(Object o, Class<?>... classes) {
        if (null == o) {
            return new Response<Object>("10000", "实体对象为空");
        }
        Class<?> clazz = null != classes && classes.length > 0 && null != classes[0] ? classes[0] : o.getClass();
        ICommonMicroApi iCommonMicroApi = CacheFillingUtils.getICommonMicroApi(clazz.getName());
        if (null != clazz.getAnnotation(javax.persistence.Table.class) && null != iCommonMicroApi) {
            // Unlike add, the API's own response object is returned, with only its entity replaced
            // by the converted value when needed.
            Response<Object> rsp = iCommonMicroApi.update(o, clazz.getName());
            if (ValidatorUtil.validateResponseEntity(rsp) && !o.getClass().isAssignableFrom(rsp.getResponseEntity().getClass())) {
                rsp.setResponseEntity(GsonUtil.fromJson(GsonUtil.toJson(rsp.getResponseEntity()), o.getClass()));
            }
            return rsp;
        }
        return new Response<Object>("404", "当前方法不支持该实体对象更新");
    }

    /**
     * 根据实体对象 & querytree & class更新指定数据
     *
     * @param o
     * @param queryTree
     * @param classes   明确指定持久化实体类型
     * @return
     */
    public static Response<Object> updateByQueryTree(Object o, QueryTree queryTree, Class<?>... classes) {
        // Empty conditions are refused as in deleteByQueryTree, so an update is never sent without
        // a condition.
        if (null == o || null == queryTree || CollectionUtils.isEmpty(queryTree.getConditions())) {
            return new Response<Object>("10000", "实体对象或条件为空");
        }
        Class<?> clazz = null != classes && classes.length > 0 && null != classes[0] ? classes[0] : o.getClass();
        ICommonMicroApi iCommonMicroApi = CacheFillingUtils.getICommonMicroApi(clazz.getName());
        if (null != clazz.getAnnotation(javax.persistence.Table.class) && null != iCommonMicroApi) {
            // The entity supplies the new values and the query tree selects the rows; both travel
            // to the API's updateByQueryTree in one AddOrUpdateRequest.
            AddOrUpdateRequest<Object> request = new AddOrUpdateRequest<>();
            request.setEntity(o);
            request.setQueryTree(queryTree);
            Response<Object> rsp = iCommonMicroApi.updateByQueryTree(request, clazz.getName());
            if (ValidatorUtil.validateResponseEntity(rsp) && !o.getClass().isAssignableFrom(rsp.getResponseEntity().getClass())) {
                rsp.setResponseEntity(GsonUtil.fromJson(GsonUtil.toJson(rsp.getResponseEntity()), o.getClass()));
            }
            return rsp;
        }
        return new Response<Object>("404", "当前方法不支持该实体对象更新");
    }

    /**
     * 用于查询指定实体类型的对象
     *
     * @param queryTree
     * @param clazz
     * @return
     */
    public static <T> Response<T> search(QueryTree queryTree, Class<T> clazz) {
        if (null == queryTree || null == clazz) {
            return new Response<>("10000", "参数为空");
        }
        // The query tree's class, when set, takes precedence: it chooses the API and table, while
        // clazz only sets the type each returned item is converted to. Example: a tree holding
        // class A searched with B.class queries A and converts each row to B through Gson.
        Class<?> searchClazz = null != queryTree.getClazz() ? queryTree.getClazz() : clazz;
        ICommonMicroApi iCommonMicroApi = CacheFillingUtils.getICommonMicroApi(searchClazz.getName());
        if (null != searchClazz.getAnnotation(javax.persistence.Table.class) && null != iCommonMicroApi) {
            Response<Object> rsp = iCommonMicroApi.search(queryTree, searchClazz.getName());
            if (ValidatorUtil.validateResponsePage(rsp)) {
                List<Object> list = new ArrayList<Object>();
                for (Object o : rsp.getPageInfo().getList()) {
                    // Null items, and items that are already instances of clazz, are kept as they
                    // are.
                    if (null != o && !clazz.isAssignableFrom(o.getClass())) {
                        list.add(GsonUtil.fromJson(GsonUtil.toJson(o), clazz));
                    } else {
                        list.add(o);
                    }
                }
                rsp.getPageInfo().setList(list);
            }
            // The unchecked cast only relabels the response; its page list now holds clazz
            // instances or nulls.
            return (Response<T>) rsp;
        }
        return new Response<>("404", "当前方法不支持该实体对象查询");
    }

    /**
     * Returns the count from the API, or -1 when an argument is null, the class is unsupported or
     * the response fails validation; the target class is chosen as in search. The -1 keeps these
     * cases apart from a real count of 0.
     */
    public static int countByQueryTree(QueryTree queryTree, Class<?> clazz) {
        if (null == queryTree || null == clazz) {
            return -1;
        }
        Class<?> searchClazz = null != queryTree.getClazz() ? queryTree.getClazz() : clazz;
        ICommonMicroApi iCommonMicroApi = CacheFillingUtils.getICommonMicroApi(searchClazz.getName());
        if (null != searchClazz.getAnnotation(javax.persistence.Table.class) && null != iCommonMicroApi) {
            Response<Integer> rsp = iCommonMicroApi.countByQueryTree(queryTree, searchClazz.getName());
            return ValidatorUtil.validateResponseEntity(rsp) ? rsp.getResponseEntity() : -1;
        }
        return -1;
    }

    /**
     * Asks the API for a count for the given entity, with the class chosen as in delete; -1
     * signals null input, an unsupported class or an invalid response.
     */
    public static int countByEntity(Object o, Class<?>... classes) {
        if (null == o) {
            return -1;
        }
        Class<?> clazz = null != classes && classes.length > 0 && null != classes[0] ? classes[0] : o.getClass();
        ICommonMicroApi iCommonMicroApi = CacheFillingUtils.getICommonMicroApi(clazz.getName());
        if (null != clazz.getAnnotation(javax.persistence.Table.class) && null != iCommonMicroApi) {
            Response<Integer> rsp = iCommonMicroApi.countByEntity(o, clazz.getName());
            return ValidatorUtil.validateResponseEntity(rsp) ? rsp.getResponseEntity() : -1;
        }
        return -1;
    }

    /**
     * Builds a text form of the query that does not depend on condition order, field order or
     * IN-list order, then hashes it. The parts, in order, are: the tenant from
     * SessionUtil.getBranchCode, the sorted lower-cased select fields, each OR group's sorted
     * conditions, the order-by text, and the paging. Example: tenant B1 with fields [Name, id]
     * gives "Tenant{tenantId=B1}SelectColumns[id,name]".
     */
    public static String getKeyByQueryTree(QueryTree queryTree) {
        StringBuilder sb = new StringBuilder();
        String tenantId = SessionUtil.getBranchCode();
        if (StringUtils.isNotEmpty(tenantId)) {
            sb.append("Tenant{tenantId=").append(tenantId).append("}");
        }
        // queryTree must not be null, since it is read here without a check.
        if (null != queryTree.getFields()) {
            List<String> fields = new ArrayList<String>();
            for (String field : queryTree.getFields()) {
                fields.add(field.toLowerCase());
            }
            Collections.sort(fields);
            sb.append("SelectColumns[").append(StringUtils.join(fields, ",")).append("]");
        }
        // Each inner list is one OR branch of AND-ed conditions, and the comparator sorts each
        // branch in place.
        List<List<QueryCondition>> orList = QueryTree.getOrList(queryTree);
        if (CollectionUtils.isNotEmpty(orList)) {
            for (List<QueryCondition> criteria : orList) {
                if (CollectionUtils.isNotEmpty(criteria)) {
                    if (criteria.size() > 1) {
                        Collections.sort(criteria, comparator);
                    }
                    // Each condition adds its lower-cased field-and-operator text, then its value,
                    // then #AND#, and each branch closes with #OR#. Example: Name EQUAL "Bob"
                    // gives "name =Bob#AND##OR#"; the value keeps its case.
                    for (QueryCondition cn : criteria) {
                        sb.append(getCondition(cn).toLowerCase());
                        Object[] values = cn.getFieldValues();
                        if (null != values && values.length > 0) {
                            // IN and NOT_IN values are turned into strings and sorted, so IN
                            // (3,1,2) and IN (1,2,3) both give "id in1,2,3". The sort is textual,
                            // so 10 sorts before 9.
                            if (cn.getOperator() == QueryCondition.Operator.IN
                                    || cn.getOperator() == QueryCondition.Operator.NOT_IN) {
                                List<String> list = new ArrayList<String>();
                                for (Object value : values) {
                                    list.add(String.valueOf(value));
                                }
                                Collections.sort(list);
                                sb.append(StringUtils.join(list, ","));
                            } else if (cn.getOperator() == QueryCondition.Operator.FUZZY_MATCH
                                    || cn.getOperator() == QueryCondition.Operator.NOT_FUZZY_MATCH) {
                                // Fuzzy matches append only the first value wrapped in %, e.g.
                                // "name  like%ab%", with the two spaces getCondition emits. Every
                                // other operator appends only values[0].
                                sb.append("%" + values[0] + "%");
                            } else {
                                sb.append(values[0]);
                            }
                        }
                        sb.append("#AND#");
                    }
                    sb.append("#OR#");
                }
            }
        }
        String orderByClause = getOrderByClause(queryTree.getOrderMethods());
        if (StringUtils.isNotEmpty(orderByClause)) {
            sb.append(orderByClause);
        }
        // calTotal is written as total=0 and its absence as total=-1. A missing pagination writes
        // Pagination's defaults with total=-1, so it yields the same key as default paging without
        // a total.
        if (null != queryTree.getPagination()) {
            sb.append("Page{pageNum=").append(queryTree.getPagination().getPageNo()).append(",pageSize=")
                    .append(queryTree.getPagination().getNumPerPage()).append(",total=")
                    .append(queryTree.getPagination().isCalTotal() ? 0 : -1).append("}");
        } else {
            sb.append("Page{pageNum=").append(Pagination.DEFAULT_PAGENO).append(",pageSize=")
                    .append(Pagination.DEFAULT_NUM_PERPAGE).append(",total=").append(-1).append("}");

        }
        // The key is the MD5 digest of the whole text, so any change in the parts above yields a
        // different key.
        return MD5Encrypt.encrypt(sb.toString());
    }

    /**
     * Concatenates field and direction for each order method with no separator: [name ASC, id
     * DESC] gives "name ASCid DESC". Any method other than ASC counts as DESC. Returns null rather
     * than an empty string when there is nothing to order by.
     */
    public static String getOrderByClause(List<OrderMethod> orderMethods) {
        StringBuffer sb = new StringBuffer();
        if (CollectionUtils.isNotEmpty(orderMethods)) {
            for (OrderMethod orderMethod : orderMethods) {
                sb.append(orderMethod.getField())
                        .append(orderMethod.getMethod() == OrderMethod.Method.ASC ? " ASC" : " DESC");
            }
        }
        return sb.length() > 0 ? sb.toString() : null;
    }

    /**
     * Maps a condition to its field name followed by its SQL operator text. In this file the
     * result feeds the comparator and getKeyByQueryTree.
     */
    public static String getCondition(QueryCondition condition) {
        switch (condition.getOperator()) {
            case IN:
                // An IN with no values becomes "field in (null)", which keeps an empty IN list
                // apart from a non-empty one in the key; NOT_IN has no such branch.
                if (null != condition.getFieldValues() && condition.getFieldValues().length != 0) {
                    return condition.getFieldName() + " in";
                } else {
                    return condition.getFieldName() + " in (null)";
                }
            case NOT_IN:
                return condition.getFieldName() + " not in";
            case EQUAL:
                return condition.getFieldName() + " =";
            case NOT_EQUAL:
                return condition.getFieldName() + " <>";
            case FUZZY_MATCH:
                // FUZZY_MATCH and NOT_FUZZY_MATCH carry two spaces before the keyword, and
                // changing any of these texts changes every cache key built from such conditions.
                return condition.getFieldName() + "  like";
            case NOT_FUZZY_MATCH:
                return condition.getFieldName() + "  not like";
            case GREATER_THAN:
                return condition.getFieldName() + " >";
            case LESS_THAN:
                return condition.getFieldName() + " <";
            case GREATER_EQUAL:
                return condition.getFieldName() + " >=";
            case LESS_EQUAL:
                return condition.getFieldName() + " <=";
            case IS_NULL:
                return condition.getFieldName() + " is null";
            case IS_NOT_NULL:
                return condition.getFieldName() + " is not null";
            // An operator not listed yields an empty string, so such a condition sorts first under
            // the comparator and adds only its value to the key.
            default:
                return "";
        }
    }

}
