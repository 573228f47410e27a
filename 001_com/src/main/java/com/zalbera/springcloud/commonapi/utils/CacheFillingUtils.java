/*
 * Fills derived fields on entities: it reads key values through getter methods, resolves them in
 * batches per cache type, and writes the results back through setters. The single-object and
 * field-filtered entry points all lead to the Set-based fillingListObject, which gathers keys in
 * one pass, resolves them with a single getAllObjectMap call, then sets values in a second pass.
 * getAllObjectMap tries cacheService first and queries the remaining keys through an ICRUDMicroApi
 * or ICommonMicroApi found in the static registries, then writes the results back to the cache.
 * Those registries and cacheService are filled by a background thread started on context refresh
 * and, lazily, by getICommonMicroApi; get and search reuse the same lookups.
 */
package com.zalbera.springcloud.commonapi.utils;

import com.zalbera.springcloud.commonapi.base.ICRUDMicroApi;
import com.zalbera.springcloud.commonapi.base.ICommonMicroApi;
import com.zalbera.springcloud.commonapi.base.response.Response;
import com.zalbera.springcloud.commonapi.cache.CachedFieldProperty;
import com.zalbera.springcloud.commonapi.cache.CachedFieldPropertyManager;
import com.zalbera.springcloud.commonapi.cache.ICacheService;
import com.zalbera.springcloud.commonapi.log.ServerLogger;
import com.zalbera.springcloud.commonapi.query.QueryCondition;
import com.zalbera.springcloud.commonapi.query.QueryTree;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.persistence.Table;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang.StringUtils;
import org.springframework.context.ApplicationListener;
import org.springframework.context.event.ContextRefreshedEvent;
import org.springframework.stereotype.Service;

/**
 * 缓存管理器，用来填充缓存值。
 */
@Service
public class CacheFillingUtils implements ApplicationListener<ContextRefreshedEvent> {
    private static ServerLogger logger = new ServerLogger(CacheFillingUtils.class);

    /**
     * 通过实体名称获得对应的API实体
     */
    private final static Map<String, ICRUDMicroApi<?>> microApiMap = new ConcurrentHashMap<>();
    /**
     * 通过实体名称获得该实体类
     */
    private final static Map<String, Class<?>> microApiClassMap = new ConcurrentHashMap<>();
    /**
     * 通过实体名称获得通用API实体
     */
    private static Map<String, ICommonMicroApi> iCommonMicroApiMap = new ConcurrentHashMap<>();
    /**
     * 字典类型
     */
    private static final String DICTITEM_CLASSNAME = "com.zalbera.springcloud.microservice.base.entity.DictItemInfo";
    /**
     * 缓存服务
     */
    private static ICacheService<String, Object> cacheService;

    /**
     * 填充单个对象
     */
    public static void fillingObject(Object entity, Class<?> clazz) {
        // Null entity or class does nothing; a single entity is wrapped in a one-element list so
        // it goes through the same batched path as collections.
        if (null != entity && null != clazz) {
            List<Object> list = new ArrayList<>();
            list.add(entity);
            fillingListObject(list, clazz);
        }
    }

    /**
     * 填充对象列表
     */
    public static void fillingListObject(Collection<?> collection, Class<?> clazz) {
        fillingListObject(collection, clazz, null);
    }

    /**
     * 填充对象列表
     */
    public static void fillingListObject(Collection<?> collection, Class<?> clazz, String[] fields) {
        // An empty collection or null class is a no-op, and any exception below is logged rather
        // than thrown to the caller.
        if (!CollectionUtils.isEmpty(collection) && null != clazz) {
            try {
                Set<CachedFieldProperty> cachedFieldPropertys = CachedFieldPropertyManager.getCachedFieldPropertys(clazz);
                // Classes with no cached field properties are skipped, with only an info log.
                if (CollectionUtils.isEmpty(cachedFieldPropertys)) {
                    logger.info("No cache field found![class:" + clazz.getName() + "]");
                    return;
                }
                if (null != fields && fields.length > 0) {
                    // The set is copied before filtering, so removing entries below leaves the set
                    // returned by the manager untouched.
                    cachedFieldPropertys = new HashSet<>(cachedFieldPropertys);
                    Set<String> methodNameSet = new HashSet<>();
                    for (String field : fields) {
                        if (StringUtils.isNotBlank(field)) {
                            // Each field name becomes a setter name, e.g. "deptName" gives
                            // "setDeptName"; blank names are skipped, so if every name is blank
                            // all properties are removed and the next call returns at once.
                            methodNameSet.add("set" + field.substring(0, 1).toUpperCase() + field.substring(1));
                        }
                    }
                    Iterator<CachedFieldProperty> it = cachedFieldPropertys.iterator();
                    while (it.hasNext()) {
                        CachedFieldProperty cfp = it.next();
                        // A property is kept only when its setter's name is in the requested set;
                        // matching is by setter name, not getter.
                        if (!methodNameSet.contains(cfp.getSetMethod().getName())) {
                            it.remove();
                        }
                    }
                }
                fillingListObject(collection, cachedFieldPropertys);
            } catch (Exception e) {
                logger.error("Error occur while setting cache field![class:" + clazz.getName() + "]", e);
            }
        }
    }

    /**
     * 填充对象列表
     */
    public static void fillingListObject(Collection<?> collection, Set<CachedFieldProperty> cachedFieldPropertys) {
        // Pass one gathers every key from every object into keySetMap; pass two writes values, so
        // the lookup below runs once per batch instead of once per object.
        if (!CollectionUtils.isEmpty(collection) && !CollectionUtils.isEmpty(cachedFieldPropertys)) {
            try {
                // 循环加载字典定义
                Map<String, Set<String>> keySetMap = new HashMap<>();
                for (Object object : collection) {
                    for (CachedFieldProperty cachedFieldProperty : cachedFieldPropertys) {
                        // The getter returns the raw key value, which may hold several keys
                        // separated by commas.
                        Object robject = cachedFieldProperty.getGetMethod().invoke(object);
                        // 判断是否需要跳过（二次过滤）
                        if (robject != null && StringUtils.isNotEmpty(robject.toString())
                                && !cachedFieldProperty.getIgnoreKeySet().contains(robject.toString())) {
                            // Keys are grouped by the property's type string, so properties that
                            // share a type share one set and each key is looked up only once.
                            Set<String> keySet = keySetMap.get(cachedFieldProperty.getType());
                            if (null == keySet) {
                                keySet = new HashSet<>();
                                keySetMap.put(cachedFieldProperty.getType(), keySet);
                            }
                            // 拆分
                            for (String k : StringUtils.split(robject.toString(), ",")) {
                                keySet.add(k);
                            }
                        }
                    }
                }

                // 加载字典数据
                Map<String, Object> allDictMap = getAllObjectMap(keySetMap);

                // 填充字典数据
                if (MapUtils.isEmpty(allDictMap)) {
                    // When nothing resolved, the objects are left unchanged.
                    return;
                }

                for (Object object : collection) {
                    for (CachedFieldProperty cachedFieldProperty : cachedFieldPropertys) {
                        // The getter is read again here; the map holds resolved values keyed by
                        // type + "_" + key, not by object.
                        Object robject = cachedFieldProperty.getGetMethod().invoke(object);
                        // 判断是否需要跳过（二次过滤）
                        if (robject != null && StringUtils.isNotEmpty(robject.toString())
                                && !cachedFieldProperty.getIgnoreKeySet().contains(robject.toString())) {
                            // 拆分
                            String[] keyAttr = StringUtils.split(robject.toString(), ",");
                            // Multi-key values are resolved one key at a time and joined back with
                            // commas, e.g. "3,7" where only 3 resolves to "Ann" gives "Ann,",
                            // because join writes null elements as empty strings; the setter gets
                            // a String here.
                            if (keyAttr.length > 1) {
                                String[] valueAttr = new String[keyAttr.length];
                                for (int i = 0; i < keyAttr.length; i++) {
                                    Object nameValue = allDictMap.get(cachedFieldProperty.getType() + "_" + keyAttr[i]);
                                    if (null != nameValue && null != cachedFieldProperty.getMappedFieldGetter()) {
                                        nameValue = cachedFieldProperty.getMappedFieldGetter().invoke(nameValue);
                                    }
                                    valueAttr[i] = nameValue == null ? null : nameValue.toString();
                                }
                                cachedFieldProperty.getSetMethod().invoke(object, StringUtils.join(valueAttr, ","));
                            } else {
                                // A single key looks up type + "_" + key; for types containing
                                // '#', the stored value is a List of rows, so the mapped getter is
                                // applied to each element.
                                Object nameValue = allDictMap.get(cachedFieldProperty.getType() + "_" + robject.toString());
                                if (null != nameValue && null != cachedFieldProperty.getMappedFieldGetter()) {
                                    if (nameValue instanceof List) {
                                        List<Object> list = new ArrayList<>();
                                        for (Object o : (List) nameValue) {
                                            list.add(cachedFieldProperty.getMappedFieldGetter().invoke(o));
                                        }
                                        nameValue = list;
                                    } else {
                                        nameValue = cachedFieldProperty.getMappedFieldGetter().invoke(nameValue);
                                    }
                                }
                                // The setter is called only when a value was found, so unresolved
                                // fields keep whatever they already held.
                                if (null != nameValue) {
                                    cachedFieldProperty.getSetMethod().invoke(object, nameValue);
                                }
                            }
                        }
                    }
                }
            } catch (Exception e) {
                logger.error("Error occur while setting cache field![class:" + collection.toArray()[0].getClass().getName() + "]", e);
            }
        }
    }

    /**
     * 获得所有的对象缓存
     *
     * @param keySetMap key类型列表
     */
    private static Map<String, Object> getAllObjectMap(Map<String, Set<String>> keySetMap) {
        // Locale key and branch code prefix only dictionary cache keys, so dictionary names are
        // cached per tenant and locale while other types share one entry.
        Map<String, Object> allDictNameMap = new HashMap<>();
        String localeKey = ResourceUtil.getLocaleKey();
        String tenantId = SessionUtil.getBranchCode();

        // 首先从缓存中读取
        if (null != cacheService) {
            // 遍历所有key类型
            for (Map.Entry<String, Set<String>> entry : keySetMap.entrySet()) {
                // Dictionary types are recognised only by the "DICTITEM_NAME_TYPE_" prefix of the
                // type string.
                boolean isDict = entry.getKey().startsWith("DICTITEM_NAME_TYPE_");
                // 遍历所有Key
                Iterator<String> it = entry.getValue().iterator();
                while (it.hasNext()) {
                    String key = it.next();
                    String cacheKey = entry.getKey() + "_" + key;
                    // For type "T" and key "5" the result map key is "T_5"; a dictionary entry is
                    // read from the cache under tenantId + localeKey + "T_5" but still stored in
                    // the result under "T_5".
                    Object value = cacheService.get(isDict ? tenantId + localeKey + cacheKey : cacheKey);
                    if (null != value) {
                        allDictNameMap.put(cacheKey, value);
                        // Cache hits are removed from the caller's key set, so this mutates
                        // keySetMap and only the misses are queried below.
                        it.remove();
                    }
                }
            }
        } else {
            logger.info("No cache service found!");
        }

        // 遍历所有key类型
        for (Map.Entry<String, Set<String>> entry : keySetMap.entrySet()) {
            // Types whose keys all came from the cache need no remote query.
            if (entry.getValue().isEmpty()) {
                continue;
            }
            // 获得providerKey，支持非主键
            int index = entry.getKey().indexOf('#');
            // A type like "a.b.User#code" gives provider "a.b.User" and search field "code"; index
            // > 0 means a leading '#' is not treated as a separator.
            String providerKey = index > 0 ? entry.getKey().substring(0, index) : entry.getKey();
            // 默认字典
            boolean isDict = entry.getKey().startsWith("DICTITEM_NAME_TYPE_");
            // Dictionary types are served by the dictionary class, every other type by its own.
            String providerClass = isDict ? DICTITEM_CLASSNAME : providerKey;
            // 从Provider中查询
            ICRUDMicroApi microApi = null;
            ICommonMicroApi iCommonMicroApi = null;
            // The CRUD API registered for the entity class wins; the common API is the fallback,
            // and a type with neither is skipped.
            if ((microApi = microApiMap.get(providerClass)) == null) {
                if ((iCommonMicroApi = getICommonMicroApi(providerClass)) == null) {
                    logger.info("No ICRUDMicroApi<" + entry.getKey() + "> and ICommonMicroApi found!");
                    continue;
                }
            }
            // The class is needed both for the primary key field name and to turn Map rows into
            // entities; it comes from the registry, so it is null if neither lookup registered the
            // name.
            Class<?> clazz = microApiClassMap.get(providerClass);
            // Dictionaries match on dictValue, '#' types on the field after '#', and everything
            // else on the entity's key field.
            String searchKey = isDict ? "dictValue" : (index > 0 ? entry.getKey().substring(index + 1) : EntityUtils.getKeyFieldName(clazz));
            QueryTree queryTree = new QueryTree();
            // Only one page of up to 1024 rows is requested per type, so at most that many rows
            // come back for one batch.
            queryTree.page(1, 1024, false);
            queryTree.where(searchKey, QueryCondition.Operator.IN, entry.getValue().toArray());
            if (isDict) {
                // The dictionary type id is the text between the prefix and "_VALUE", e.g.
                // "DICTITEM_NAME_TYPE_SEX_VALUE" gives "SEX"; lang is localeKey with its last
                // character removed.
                queryTree.and("dictTypeId", QueryCondition.Operator.EQUAL, StringUtils.substringBetween(entry.getKey(),
                        "DICTITEM_NAME_TYPE_", "_VALUE"));
                queryTree.and("lang", QueryCondition.Operator.EQUAL, localeKey.substring(0, localeKey.length() - 1));
            }
            Response rsp = null;
            try {
                // A failing call leaves rsp null, which fails validation below and ends in the
                // empty-data log branch.
                rsp = null != microApi ? microApi.search(queryTree) : iCommonMicroApi.search(queryTree, providerClass);
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (ValidatorUtil.validateResponsePage(rsp)) {
                // A non-key field can match many rows, so '#' types store a List of rows per
                // value, e.g. "a.b.User#code_X" maps to every user whose code is X.
                if (index > 0) {
                    Map<String, List<Object>> listMap = new HashMap<>();
                    for (Object o : (List) rsp.getPageInfo().getList()) {
                        if (o instanceof Map) {
                            // Rows that arrive as Maps are turned into the entity class by a JSON
                            // round trip through Gson before the search field is read.
                            o = GsonUtil.fromJson(GsonUtil.toJson(o), clazz);
                        }
                        Object key = EntityUtils.getFieldValue(searchKey, o);
                        if (null != key) {
                            List<Object> list = listMap.get(entry.getKey() + "_" + key);
                            if (null == list) {
                                list = new ArrayList<>();
                                listMap.put(entry.getKey() + "_" + key, list);
                            }
                            list.add(o);
                        }
                    }
                    allDictNameMap.putAll(listMap);
                    // 存入缓存
                    if (null != cacheService) {
                        for (Map.Entry<String, List<Object>> e : listMap.entrySet()) {
                            // List entries are cached under the plain result key, with no tenant
                            // or locale prefix.
                            cacheService.set(e.getKey(), e.getValue());
                        }
                    }
                } else {
                    for (Object o : (List) rsp.getPageInfo().getList()) {
                        if (o instanceof Map) {
                            o = GsonUtil.fromJson(GsonUtil.toJson(o), clazz);
                        }
                        Object key = EntityUtils.getFieldValue(searchKey, o);
                        String cacheKey = entry.getKey() + "_" + key;
                        // Dictionaries store only the dictName, while other types store the whole
                        // row; rows with no such value are neither returned nor cached.
                        Object cacheValue = (isDict ? EntityUtils.getFieldValue("dictName", o) : o);
                        if (null == cacheValue) {
                            continue;
                        }
                        allDictNameMap.put(cacheKey, cacheValue);
                        // 存入缓存
                        if (null != cacheService) {
                            // The cache key matches the one read above, so dictionary entries stay
                            // tenant and locale scoped.
                            cacheService.set(isDict ? (tenantId + localeKey + cacheKey) : cacheKey, cacheValue);
                        }
                    }
                }
            } else if (null != cacheService && index > 0 && ValidatorUtil.validateResponse(rsp) && null != rsp.getPageInfo()) {
                for (String key : entry.getValue()) {
                    cacheService.set(entry.getKey() + "_" + key, new ArrayList<>());
                }
            } else {
                logger.info("该类型的缓存源数据为空![" + entry.getKey() + "] keys:" + entry.getValue());
            }
        }

        // Keys that could not be resolved are simply absent from the returned map.
        return allDictNameMap;
    }

    /**
     * 通过类型获取对象
     *
     * @param clazz 对象的类型
     * @param key   唯一键值
     */
    public static <T> T get(Class<T> clazz, String key) {
        // Lookup is by the class's full name as the type; the cast is unchecked, so a '#'-style or
        // dictionary result would not match T.
        if (null != clazz && !StringUtils.isEmpty(key)) {
            Object o = get(clazz.getName(), key);
            if (null != o) {
                return (T) o;
            }
        }
        return null;
    }


    /**
     * 通过类型获取对象
     */
    public static Object get(String type, String key) {
        if (StringUtils.isEmpty(type) || StringUtils.isEmpty(key)) {
            return null;
        }
        // A one-key request reuses the batch lookup; the first value in the result is returned,
        // which is a List for '#' types.
        Map<String, Set<String>> keySetMap = new HashMap<>();
        Set<String> keySet = new HashSet<>();
        keySet.add(key);
        keySetMap.put(type, keySet);
        Map<String, Object> objectMap = getAllObjectMap(keySetMap);
        return CollectionUtils.isNotEmpty(objectMap.values()) ? objectMap.values().toArray()[0] : null;
    }

    /**
     * 针对集合进行查询
     *
     * @param queryTree 查询条件
     * @param clazz     返回的类类型
     */
    public static <T> Response<T> search(QueryTree queryTree, Class<T> clazz) {
        if(null == queryTree || null == clazz){
            // Missing arguments give an error Response with code "10000" instead of an exception.
            return new Response<>("10000", "参数为空");
        }
        // The query tree's own class, when set, chooses what is queried; clazz still sets the
        // result type and the cache key.
        Class<?> searchClazz = null != queryTree.getClazz() ? queryTree.getClazz() : clazz;
        // 首先从缓存中读取
        String cacheKey = clazz.getName() + "@" + EntityUtils.getKeyByQueryTree(queryTree);
        if (null != cacheService) {
            List<T> list = (List<T>) cacheService.get(cacheKey);
            if (null != list) {
                return new Response<>(list);
            }
        }
        ICommonMicroApi iCommonMicroApi = getICommonMicroApi(searchClazz.getName());
        // 仅支持实体操作
        if(null == searchClazz.getAnnotation(Table.class) || null == iCommonMicroApi){
            return new Response<>("404", "当前方法不支持该实体对象查询");
        }
        // 非目标类型的对象通过JSON转换为目标类型
        Response<Object> rsp = iCommonMicroApi.search(queryTree, searchClazz.getName());
        if (ValidatorUtil.validateResponsePage(rsp)) {
            List<Object> list = new ArrayList<>();
            for (Object o : rsp.getPageInfo().getList()) {
                // Rows of another type are converted to clazz through JSON; nulls and assignable
                // rows pass through as they are.
                if (null != o && !clazz.isAssignableFrom(o.getClass())) {
                    list.add(GsonUtil.fromJson(GsonUtil.toJson(o), clazz));
                } else {
                    list.add(o);
                }
            }
            rsp.getPageInfo().setList(list);
        }
        return (Response<T>) rsp;

    }

    /**
     * 查询对应的通用API
     *
     * @param key 实体类名称
     */
    public static ICommonMicroApi getICommonMicroApi(String key) {
        // A registered API is returned straight away; otherwise the class registry is checked for
        // the Object.class marker.
        ICommonMicroApi iCommonMicroApi = iCommonMicroApiMap.get(key);
        if (null == iCommonMicroApi) {
            // Object.class marks a name known to be unsupported, so the bean scan is not repeated
            // for it.
            if (null != microApiClassMap.get(key) && Object.class.equals(microApiClassMap.get(key))) {
                return null;
            }
            // The name is marked unsupported only if every bean answered with a valid class list;
            // if any bean failed, the next call scans again.
            boolean hasSearchAll = true;
            Map<String, ICommonMicroApi> beanMap = BeanHolder.getBeans(ICommonMicroApi.class);
            if (null != beanMap && !beanMap.isEmpty()) {
                for (ICommonMicroApi api : beanMap.values()) {
                    Response<String> rsp = api.supportedSearchClasses();
                    if (ValidatorUtil.validateResponsePage(rsp)) {
                        // Every supported class of every bean is registered during the scan, not
                        // only the requested one; a later bean replaces an earlier one for the
                        // same class name.
                        for (String className : rsp.getPageInfo().getList()) {
                            try {
                                Class<?> clazz = Class.forName(className);
                                microApiClassMap.put(className, clazz);
                                iCommonMicroApiMap.put(className, api);
                                if (className.equals(key)) {
                                    iCommonMicroApi = api;
                                }
                            } catch (ClassNotFoundException e) {
                                // Names that don't load as classes are marked with Object.class
                                // and get no API entry.
                                microApiClassMap.put(className, Object.class);
                            }
                        }
                    } else {
                        hasSearchAll = false;
                    }
                }
            }
            if (hasSearchAll && null == iCommonMicroApi) {
                // This stores the unsupported marker checked at the top of the method.
                microApiClassMap.put(key, Object.class);
            }
        }
        return iCommonMicroApi;
    }

    @Override
    public void onApplicationEvent(final ContextRefreshedEvent event) {
        // 新开线程加载
        new Thread(new Runnable() {
            // Runs on a separate thread, so until it finishes cacheService may be null and the
            // CRUD registry empty; lookups then skip the cache or fall back to common APIs.
            @Override
            public void run() {
                if (null == cacheService) {
                    cacheService = BeanHolder.getBean(ICacheService.class);
                }
                // A random name cannot match any supported class, so this call's use is the scan
                // itself, which registers every class the common APIs support.
                CacheFillingUtils.getICommonMicroApi(UUID.randomUUID().toString());
                Map<String, ICRUDMicroApi> beanMap = BeanHolder.getBeans(ICRUDMicroApi.class);
                if (null != beanMap && !beanMap.isEmpty()) {
                    for (ICRUDMicroApi microApi : beanMap.values()) {
                        // Beans already registered are skipped, so a repeated refresh event does
                        // not re-register them.
                        if (microApiMap.containsValue(microApi)) {
                            continue;
                        }
                        try {
                            Class<?> clazz = microApi.getClass();
                            // The entity class is the type argument the bean supplies for
                            // ICRUDMicroApi; beans where none is found are not registered.
                            Class<?> gt = EntityUtils.getGenericType(clazz, ICRUDMicroApi.class);
                            if (null != gt) {
                                EntityUtils.getKeyReadMethods(gt);
                                // The CRUD API and entity class are keyed by the entity's full
                                // name, the same string used as a cache type in getAllObjectMap.
                                microApiMap.put(gt.getName(), microApi);
                                microApiClassMap.put(gt.getName(), gt);

                                // 预先加载实体缓存字段
                                CachedFieldPropertyManager.getCachedFieldPropertys(gt);
                            }
                        } catch (Exception e) {
                            logger.error("Parase microApi error!", e);
                        }
                    }
                }
            }
        }).start();
    }
}
