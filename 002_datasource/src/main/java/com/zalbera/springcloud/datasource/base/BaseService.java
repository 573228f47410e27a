/*
 * Generic CRUD service over a tk.mybatis Mapper<T>, with an optional cache in front of key and
 * list reads. afterPropertiesSet must run first: it resolves T, builds the cache key prefixes, and
 * builds the sorted key getter and setter arrays that save, getKey and eviction rely on. Reads use
 * the cache only when a subclass turns on cacheable or listCacheable and an ICacheService bean
 * exists. Writes go to the mapper and then call cacheEvict, which drops the affected key entries
 * and all list and relation entries of T. Key columns whose generator mentions {branchCode} switch
 * save to a branch-aware mapper insert.
 */
package com.zalbera.springcloud.datasource.base;

import com.github.pagehelper.PageHelper;
import com.zalbera.springcloud.commonapi.base.IService;
import com.zalbera.springcloud.commonapi.cache.ICacheService;
import com.zalbera.springcloud.commonapi.log.ServerLogger;
import com.zalbera.springcloud.commonapi.utils.SessionUtil;
import com.zalbera.springcloud.datasource.util.QueryUtils;

import java.beans.PropertyDescriptor;
import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.annotation.Async;

import tk.mybatis.mapper.common.Mapper;
import tk.mybatis.mapper.entity.EntityColumn;
import tk.mybatis.mapper.entity.Example;
import tk.mybatis.mapper.mapperhelper.EntityHelper;

/**
 * <p>
 * <b>DataSource-BaseService</b>
 * </p>
 *
 */
public abstract class BaseService<T> implements IService<T>, InitializingBean {

    private ServerLogger logger = new ServerLogger(BaseService.class);

    @Autowired
    protected Mapper<T> mapper;

    /**
     * Optional: without a cache bean, every read goes straight to the mapper and eviction does
     * nothing.
     */
    @Autowired(required = false)
    private ICacheService cacheService;

    /**
     * Getters and setters of the key properties, kept at the same index for the same column in
     * property-name order. They are set by afterPropertiesSet and stay null until then, or if that
     * setup failed.
     */
    private Method[] keyGetMethods;

    private Method[] keySetMethods;

    /**
     * Cache key prefixes for T are the class name plus "_" for single rows, "@" for Example lists
     * and "#" for relation entries. For example, a com.x.User row with key 42 is stored under
     * com.x.User_42.
     */
    private String keyPrefix;

    private String exampleKeyPrefix;

    private String relationKeyPrefix;

    /**
     * Set when any key column's generator contains {branchCode}; it routes save through
     * insertSelectiveWBC.
     */
    private boolean bcRequired = false;

    public Mapper<T> getMapper() {
        return mapper;
    }

    public T selectByKey(Object t) {
        // Goes straight to the mapper when caching is off, the key is null or no cache service
        // exists.
        if (!cacheable() || null == t || null == cacheService) {
            return mapper.selectByPrimaryKey(t);
        }
        String key = getCacheKeyByPrimaryKey(t);
        T value = (T) cacheService.get(key);
        if (null == value) {
            value = mapper.selectByPrimaryKey(t);
            if (null != value) {
                cacheService.set(key, value);
            }
        } else {
            // On a hit no mapper query runs, so QueryUtils.clearPageOrder is called here in its
            // place.
            QueryUtils.clearPageOrder();
        }
        return value;
    }

    @Override
    public int save(T entity) {
        int ret = 0;
        if (bcRequired) {
            try {
                QueryUtils.clearPageOrder();
                String branchCode = SessionUtil.getBranchCode();
                Map<String, Object> map = new HashMap<>();
                // The branch-aware insert receives the entity under "record" and the session's
                // branch code under "branchCode", and returns the stored row.
                map.put("record",entity);
                map.put("branchCode",branchCode);
                T t = mapper.insertSelectiveWBC(map);
                // Copies generated keys back into the caller's entity. Only key properties that
                // are still null are filled from the returned row, so keys the caller set are
                // kept.
                if (null != keySetMethods && keySetMethods.length > 0) {
                    for (int j = 0; j < keySetMethods.length; j++) {
                        Object key = keyGetMethods[j].invoke(entity);
                        if (null == key) {
                            keySetMethods[j].invoke(entity, keyGetMethods[j].invoke(t));
                        }
                    }
                }
                // Counts one inserted row when the mapper returned a row, zero when it returned
                // null.
                ret = (null != t) ? 1 : 0;
            } catch (Exception e) {
                logger.error(e.getLocalizedMessage(), e);
                // Reflection or mapper failures are logged and rethrown unchecked, so cacheEvict
                // is skipped and the caller sees the error.
                throw new RuntimeException(e);
            }
        } else {
            ret = mapper.insertSelective(entity);

        }
        // A new row has no cached key entry yet, so null evicts only the list and relation
        // entries.
        cacheEvict(null);
        return ret;
    }

    @Override
    public int saveAll(T entity) {
        int ret = mapper.insert(entity);
        cacheEvict(null);
        return ret;
    }

    @Override
    public int batchInsert(List<T> list) {
        // A null or empty list returns 0 without touching the cache. Otherwise rows are inserted
        // one by one and the result is the sum of the affected counts, e.g. 3 for three single-row
        // inserts.
        if (null == list || list.isEmpty()) {
            return 0;
        }
        int ret = 0;
        for (T t : list) {
            ret += mapper.insertSelective(t);
        }
        cacheEvict(null);
        return ret;

    }

    @Override
    public int deleteByPrimaryKey(Object key) {
        int ret = mapper.deleteByPrimaryKey(key);
        // Accepts either a plain key value or an entity holding it; getCacheKeyByPrimaryKey maps
        // both to the same cache key.
        cacheEvict(key);
        return ret;
    }

    @Override
    public int updateAll(T entity) {
        // Writes every column, including null fields; updateNotNull writes only the non-null ones.
        int ret = mapper.updateByPrimaryKey(entity);
        cacheEvict(entity);
        return ret;
    }

    @Override
    public int batchUpdateAll(List<T> list) {
        if (null == list || list.isEmpty()) {
            return 0;
        }
        int ret = 0;
        for (T t : list) {
            ret += mapper.updateByPrimaryKey(t);
        }
        // Passing the list evicts each element's key entry, followed by one sweep of the list and
        // relation entries.
        cacheEvict(list);
        return ret;
    }

    @Override
    public int updateNotNull(T entity) {
        int ret = mapper.updateByPrimaryKeySelective(entity);
        cacheEvict(entity);
        return ret;
    }

    @Override
    public int batchUpdateNotNull(List<T> list) {
        if (null == list || list.isEmpty()) {
            return 0;
        }
        int ret = 0;
        for (T t : list) {
            ret += mapper.updateByPrimaryKeySelective(t);
        }
        cacheEvict(list);
        return ret;
    }

    @Override
    public List<T> selectByExample(Object example) {
        // List caching needs listCacheable, a real Example and a cache service; anything else
        // queries the mapper directly.
        if (!listCacheable() || !(example instanceof Example) || null == cacheService) {
            return mapper.selectByExample(example);
        }
        // The cache key is the example prefix plus a string derived from the Example by
        // QueryUtils, so Examples yielding the same string share an entry.
        String key = exampleKeyPrefix + QueryUtils.getKeyByExample((Example) example);
        List<T> entityList = (List<T>) cacheService.get(key);
        if (null == entityList) {
            entityList = mapper.selectByExample(example);
            if (null != entityList) {
                cacheService.set(key, entityList);
            }
        } else {
            QueryUtils.clearPageOrder();
        }
        return entityList;
    }

    @Override
    public List<T> selectAll(T entity, int pageNum, int pageSize) {
        // Paging starts only when both numbers are non-zero. So (2, 10) fetches the second page of
        // ten, while (0, 10) or (2, 0) returns all rows; the entity argument is not read.
        if (0 != pageNum && 0 != pageSize) {
            PageHelper.startPage(pageNum, pageSize);
        }
        return mapper.selectAll();
    }

    @Override
    public int delete(T entity) {
        if (null == entity) {
            return 0;
        }
        // The probe may leave the key unset, so the key entries of the rows it matches are dropped.
        List<T> rows = cacheable() && null != cacheService ? mapper.select(entity) : new ArrayList<T>();
        // The probe rows are read before this delete because the matched rows can no longer be
        // selected afterwards.
        int ret = mapper.delete(entity);
        cacheEvict(rows);
        cacheEvict(entity);
        return ret;
    }

    @Override
    public List<T> select(T entity, int pageNum, int pageSize) {
        // A null probe returns an empty list without querying.
        if (null == entity) {
            return new ArrayList<>();
        }
        // The same paging rule as selectAll applies: both numbers must be non-zero for PageHelper
        // to start.
        if (0 != pageNum && 0 != pageSize) {
            PageHelper.startPage(pageNum, pageSize);
        }
        return mapper.select(entity);
    }

    @Async
    public void cacheEvict(Object obj) {
        // Nothing is evicted unless cacheable() is on and a cache service exists; with the default
        // false, writes make no cache calls.
        if (!cacheable() || null == cacheService) {
            return;
        }
        // A collection of entities drops the key entry of each.
        if (obj instanceof Collection) {
            for (Object o : (Collection<?>) obj) {
                cacheService.del(getCacheKeyByPrimaryKey(o));
            }
        } else if (null != obj) {
            String key = getCacheKeyByPrimaryKey(obj);
            cacheService.del(key);
        }
        // Each write that gets this far removes all cached Example lists and relation entries of T
        // by prefix pattern, since any row change can alter their contents.
        cacheService.del(cacheService.keys(exampleKeyPrefix + "*"));
        cacheService.del(cacheService.keys(relationKeyPrefix + "*"));
    }

    public String getKey(T t) {
        Method[] methods = keyGetMethods;
        // No key columns, e.g. after afterPropertiesSet failed, gives null.
        if (null == methods || methods.length == 0) {
            return null;
        }
        try {
            String[] keys = new String[methods.length];
            for (int i = 0; i < methods.length; i++) {
                Object key = methods[i].invoke(t);
                // String.valueOf turns a null key part into "null" rather than failing.
                keys[i] = String.valueOf(key);
            }
            // Parts are joined in property-name order, so keys a=1 and b="x" give "1_x".
            return StringUtils.join(keys, "_");
        } catch (Exception e) {
            // Any reflection failure, such as an argument that is not a T, yields null.
            return null;
        }
    }

    private String getCacheKeyByPrimaryKey(Object object) {
        // String, Integer and Long arguments are used as the key as they are; anything else is
        // read as an entity through getKey. Both forms agree for a single key: "42" and an entity
        // whose id getter returns 42 both give the prefix plus "42". The argument must not be
        // null.
        if (String.class.equals(object.getClass()) || Integer.class.equals(object.getClass()) || Long.class.equals(object.getClass())) {
            return keyPrefix + object.toString();
        } else {
            return keyPrefix + getKey((T) object);
        }
    }

    @Override
    public void afterPropertiesSet() throws Exception{
        //bean属性初始化后设置缓存所需的变量
        try {
            // Works only when the concrete service directly extends BaseService with a concrete
            // type argument; otherwise the cast fails and the catch below leaves the fields unset.
            Class<T> clazz = (Class) ((ParameterizedType) this.getClass().getGenericSuperclass()).getActualTypeArguments()[0];
            keyPrefix = clazz.getName() + "_";
            exampleKeyPrefix = clazz.getName() + "@";
            relationKeyPrefix = clazz.getName() + "#";
            List<EntityColumn> pkColList = new ArrayList<>(EntityHelper.getPKColumns(clazz));
            // Sorting by property name fixes the order of the key parts and keeps the getter and
            // setter arrays aligned by index.
            Collections.sort(pkColList, new Comparator<EntityColumn>() {
                @Override
                public int compare(EntityColumn o1, EntityColumn o2) {
                    return o1.getProperty().compareTo(o2.getProperty());
                }
            });
            keyGetMethods = new Method[pkColList.size()];
            keySetMethods = new Method[pkColList.size()];
            EntityColumn ec;
            for (int i = 0; i < pkColList.size(); i++) {
                ec = pkColList.get(i);
                // One matching key column is enough to send every insert made through save down
                // the branch-aware path.
                if (null != ec.getGenerator() && ec.getGenerator().contains("{branchCode}")) {
                    bcRequired = true;
                }
                PropertyDescriptor pd = new PropertyDescriptor(pkColList.get(i).getProperty(), clazz);
                keyGetMethods[i] = pd.getReadMethod();
                keySetMethods[i] = pd.getWriteMethod();
            }
        } catch (Exception e) {
            // Errors are printed and swallowed, leaving the key methods null, so getKey returns
            // null and save copies no keys back.
            e.printStackTrace();
        }
    }

    public boolean cacheable() {
        // Off by default; a subclass overrides this to turn on key caching and eviction.
        return false;
    }

    public boolean listCacheable() {
        // Off by default; a subclass overrides this to turn on Example list caching in
        // selectByExample.
        return false;
    }
}
