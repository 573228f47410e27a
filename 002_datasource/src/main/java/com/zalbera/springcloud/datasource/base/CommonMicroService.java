/*
 * Keeps a registry that maps each fully qualified entity class name to its MyMapper, its entity
 * class and, where one exists, a BaseService. It runs generic single-table queries, counts,
 * inserts, updates and deletes against whichever entry a className selects. onApplicationEvent
 * fills the registry on context refresh; until then, or for an unknown name, request methods
 * return a 404 Response. Objects that are not already the entity type are round-tripped through
 * Gson JSON into it. add, update and the batch methods prefer the BaseService when one is
 * registered. All other writes, and the mapper path of those four, then call cacheEvict, which
 * clears cache entries whenever an ICacheService bean is present.
 */
package com.zalbera.springcloud.datasource.base;

import com.github.pagehelper.Page;
import com.github.pagehelper.PageInfo;
import com.zalbera.springcloud.commonapi.base.IService;
import com.zalbera.springcloud.commonapi.base.response.Response;
import com.zalbera.springcloud.commonapi.cache.ICacheService;
import com.zalbera.springcloud.commonapi.log.ServerLogger;
import com.zalbera.springcloud.commonapi.query.QueryTree;
import com.zalbera.springcloud.commonapi.utils.BeanHolder;
import com.zalbera.springcloud.commonapi.utils.EntityUtils;
import com.zalbera.springcloud.commonapi.utils.GsonUtil;
import com.zalbera.springcloud.datasource.mapper.MyMapper;
import com.zalbera.springcloud.datasource.util.QueryUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.CollectionUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationListener;
import org.springframework.context.event.ContextRefreshedEvent;
import org.springframework.scheduling.annotation.Async;
import org.springframework.stereotype.Service;

import tk.mybatis.mapper.entity.Example;

/**
 * 通用【有限的】单表操作，仅提供对于无强业务规则的表的操作，能简便的实现增删改查操作，直接对外提供rpc服务，无需编写实现类及controller接口
 * 
 *
 */

@Service
public class CommonMicroService implements
        ApplicationListener<ContextRefreshedEvent> {

    /**
     * Static, so every instance shares one registry. Keyed by the entity's fully qualified class
     * name, it is written only in onApplicationEvent and read by every request method.
     */
    private static final Map<String, MyMapper> myMapperMap = new HashMap<String, MyMapper>();

    /**
     * Uses the same keys as myMapperMap. The entity class is used to build Examples and as the
     * Gson target type.
     */
    private static final Map<String, Class<?>> myMapperClassMap = new HashMap<String, Class<?>>();

    /**
     * Only entities that have a BaseService bean get an entry here. With no entry, add, update and
     * the batch methods go straight to the mapper.
     */
    private static final Map<String, BaseService> baseServiceMap = new HashMap<String, BaseService>();

    /**
     * Optional. When no bean exists, search always queries the mapper and cacheEvict does nothing.
     */
    @Autowired(required = false)
    private ICacheService cacheService;

    private static ServerLogger logger = new ServerLogger(
            CommonMicroService.class);

    /**
     * 获得所有支持的实体类
     * 
     * @return
     */
    public Response<String> getSupportedClasses() {
        // Copies the key set, so the result is the fully qualified entity names that
        // onApplicationEvent registered.
        return new Response<String>(new ArrayList<String>(myMapperMap.keySet()));
    }
    
    /**
     * 通用查询
     * 
     * @param queryTree
     * @param className
     * @return
     */
    public Response<Object> search(QueryTree queryTree, String className) {
        MyMapper myMapper = myMapperMap.get(className);
        Class<?> clazz = myMapperClassMap.get(className);
        // onApplicationEvent fills both maps together, so a miss in either means the name was
        // never registered.
        if (null == myMapper || null == clazz) {
            return notSupported();
        }
        Example example = QueryUtils.queryTree2Example(queryTree, clazz);

        // 优先通过 BaseService查询
        BaseService baseService = baseServiceMap.get(className);
        // A BaseService result is returned as the response data rather than as page info, and this
        // path never reads or writes the cache.
        if (null != baseService) {
            return new Response<Object>(baseService.selectByExample(example));
        }

        List<?> list = new ArrayList<Object>();
        if (cacheService != null) {
            // List entries are keyed as className@ followed by the example key. That is the prefix
            // cacheEvict clears with the pattern className@*; for example, entity com.x.User gives
            // keys starting with com.x.User@.
            String key = className + "@" + QueryUtils.getKeyByExample(example);
            list = (List<?>) cacheService.get(key);
            if (null == list) {
                // On a miss the mapper is queried, and only a non-null result is stored.
                list = myMapper.selectByExample(example);
                if (null != list) {
                    cacheService.set(key, list);
                }
            } else {
                
                // No mapper query runs on a hit, so QueryUtils.clearPageOrder is called here, as
                // the count and condition-based paths do right after building their Example.
                QueryUtils.clearPageOrder();
            }
        } else {
            list = myMapper.selectByExample(example);
        }

        PageInfo pageInfo = null;

        // A PageHelper Page carries the total across all pages. Any other list, such as a cached
        // one, gets its own size as the total: 3 cached rows give a total of 3, and a null list
        // gives 0.
        if (list instanceof Page) {
            pageInfo = new PageInfo(list);
        } else {
            pageInfo = new PageInfo();
            pageInfo.setList(list);
            pageInfo.setTotal(null == list ? 0L : list.size());
        }

        Response<Object> rsp = new Response<Object>();
        rsp.setPageInfo(pageInfo);

        return rsp;
    }

    /**
     * 通用根据条件树查询数量
     *
     * @param queryTree 条件
     * @param className 类名
     * @return Response<Integer>
     */
    public Response<Integer> countByQueryTree(QueryTree queryTree, String className) {
        MyMapper myMapper = myMapperMap.get(className);
        Class<?> clazz = myMapperClassMap.get(className);
        if (null == myMapper || null == clazz) {
            return new Response<Integer>("404", "方法不支持");
        }
        
        Example example = QueryUtils.queryTree2Example(queryTree,clazz);
        QueryUtils.clearPageOrder();
        
        return new Response<Integer>(myMapper.selectCountByExample(example));
    }

    /**
     * 通用根据实体查询数量
     *
     * @param entity 条件
     * @param className 类名
     * @return Response<Integer>
     */
    public Response<Integer> countByEntity(Object entity, String className) {
        MyMapper myMapper = myMapperMap.get(className);
        Class<?> clazz = myMapperClassMap.get(className);
        if (null == myMapper || null == clazz) {
            return new Response<Integer>("404", "方法不支持");
        }
        // A JSON-bound body, such as a map, is serialized and parsed again as the entity class so
        // that selectCount sees entity fields. A null entity is passed through unconverted.
        if(null != entity && !clazz.isAssignableFrom(entity.getClass())){
            entity = GsonUtil.fromJson(GsonUtil.toJson(entity),clazz);    
        }
        return new Response<Integer>(myMapper.selectCount(entity));
    }

    /**
     * 通用单表新增
     * 
     * @param entity
     * @param className
     * @return
     */
    public Response<Object> add(Object entity, String className) {
        MyMapper myMapper = myMapperMap.get(className);
        Class<?> clazz = myMapperClassMap.get(className);
        if (null == myMapper || null == clazz || null == entity) {
            return notSupported();
        }
        // Conversion happens before the choice between BaseService and mapper, so both receive an
        // instance of the entity class.
        if(!clazz.isAssignableFrom(entity.getClass())){
            entity = GsonUtil.fromJson(GsonUtil.toJson(entity),clazz);            
        }
        // 优先通过 BaseService新增
        BaseService baseService = baseServiceMap.get(className);
        // With a BaseService the save goes through it and no eviction happens here. The mapper
        // path evicts with a null key, because the new row has no per-key entry, and that still
        // clears the class's list entries.
        if (null != baseService) {
            baseService.save(entity);
        } else {
            myMapper.insertSelective(entity);

            cacheEvict(null, className);
        }

        return new Response<Object>(entity);
    }

    /**
     * 通用单表批量新增
     * 
     * @param list
     * @param className
     */
    public Response<Object> batchAdd(List<Object> list, String className) {
        MyMapper myMapper = myMapperMap.get(className);
        Class<?> clazz = myMapperClassMap.get(className);

        // A null or empty list is answered with 404, the same as an unknown class.
        if (null == myMapper || null == clazz || CollectionUtils.isEmpty(list)) {
            return notSupported();
        }

        // 优先通过 BaseService新增
        BaseService baseService = baseServiceMap.get(className);

        List<Object> returnList = new ArrayList<Object>();

        // Each element is converted first. Without a BaseService it is inserted right away, one
        // statement per element; with one, the converted elements are only collected and then
        // handed over together after the loop.
        for (Object o : list) {
            if(!clazz.isAssignableFrom(o.getClass())){
                o = GsonUtil.fromJson(GsonUtil.toJson(o),clazz);            
            }
            if (null == baseService) {

                myMapper.insertSelective(o);

            }
            returnList.add(o);
        }
        
        if (null != baseService) {
            baseService.batchInsert(returnList);
        } else {
            // One eviction with a null key covers the whole batch and clears only the list
            // entries.
            cacheEvict(null, className);
        }        

        return new Response<Object>(returnList);
    }

    /**
     * 通用单表批量更新
     * 
     * @param list
     * @param className
     */
    public Response<Object> batchUpdate(List<Object> list, String className) {
        MyMapper myMapper = myMapperMap.get(className);
        Class<?> clazz = myMapperClassMap.get(className);

        if (null == myMapper || null == clazz || CollectionUtils.isEmpty(list)) {
            return notSupported();
        }

        // 优先通过 BaseService更新
        BaseService baseService = baseServiceMap.get(className);

        List<Object> returnList = new ArrayList<Object>();

        // Same shape as batchAdd, but the mapper path updates each row by primary key and writes
        // only non-null fields.
        for (Object o : list) {
            if(!clazz.isAssignableFrom(o.getClass())){
                o = GsonUtil.fromJson(GsonUtil.toJson(o),clazz);            
            }
            if (null == baseService) {

                myMapper.updateByPrimaryKeySelective(o);

            }
            returnList.add(o);
        }
        
        if (null != baseService) {
            baseService.batchUpdateNotNull(returnList);
        } else {
            cacheEvict(null, className);
        }        

        return new Response<Object>(returnList);
    }    
    
    /**
     * 通用单表主键删除
     * 
     * @param key
     * @param className
     * @return
     */
    public Response<Object> delete(Object key, String className) {
        MyMapper myMapper = myMapperMap.get(className);
        Class<?> clazz = myMapperClassMap.get(className);
        if (null == myMapper || null == clazz || null == key) {
            return notSupported();
        }
        // A JSON object body such as {id: 5} is turned into an entity so the mapper can read its
        // key fields. A scalar such as 5 goes to deleteByPrimaryKey as it is.
        if(key instanceof Map){
            key = GsonUtil.fromJson(GsonUtil.toJson(key), clazz);
        }
        myMapper.deleteByPrimaryKey(key);

        // The same key, scalar or entity, names the per-key entry through getCacheKeyByPrimaryKey;
        // for example, com.x.User with 5 gives com.x.User_5.
        cacheEvict(key, className);

        return new Response<Object>();
    }

    /**
     * 通用单表根据实体属性作为条件进行删除，查询条件使用等号
     * 
     * @param entity
     * @param className
     * @return
     */
    public Response<Object> deleteByEntity(Object entity, String className) {
        MyMapper myMapper = myMapperMap.get(className);
        Class<?> clazz = myMapperClassMap.get(className);
        if (null == myMapper || null == clazz || null == entity) {
            return notSupported();
        }
        if(!clazz.isAssignableFrom(entity.getClass())){
            entity = GsonUtil.fromJson(GsonUtil.toJson(entity),clazz);            
        }
        // The probe may leave the key unset, so the key entries of the rows it matches are dropped.
        List<?> rows = null == cacheService ? new ArrayList<Object>() : myMapper.select(entity);
        // The rows must be read before this delete, because a select afterwards would match
        // nothing.
        myMapper.delete(entity);
        cacheEvict(rows, className);
        // The probe entity is evicted as well. This clears the list entries a second time, which
        // changes nothing.
        cacheEvict(entity, className);

        return new Response<Object>();
    }

    /**
     * 通用单表条件删除
     * 
     * @param queryTree
     * @param className
     * @return
     */
    public Response<Object> deleteByQueryTree(QueryTree queryTree,
            String className) {
        MyMapper myMapper = myMapperMap.get(className);
        Class<?> clazz = myMapperClassMap.get(className);
        if (null == myMapper || null == clazz || null == queryTree) {
            return notSupported();
        }
        Example example = QueryUtils.queryTree2Example(queryTree, clazz);
        QueryUtils.clearPageOrder();

        // 只有在有条件的情况下，才进行删除
        if (!hasValidCriteria(example)) {
            return notSupported();
        }

        // Reached only when hasValidCriteria found a condition, so a QueryTree with no conditions
        // can never delete the whole table.
        myMapper.deleteByExample(example);

        // The deleted rows are not known, so the null key clears only the class's list entries.
        cacheEvict(null, className);

        return new Response<Object>();
    }

    /**
     * True when at least one of the OR-ed criteria groups is valid, which in tk.mybatis means it
     * holds at least one condition. A null Example, an empty group list, or groups that are all
     * invalid give false.
     */
    private boolean hasValidCriteria(Example example) {
        if (null == example
                || CollectionUtils.isEmpty(example.getOredCriteria())) {
            return false;
        }
        for (Example.Criteria temp : example.getOredCriteria()) {
            if (temp.isValid()) {
                return true;
            }
        }
        return false;
    }

    /**
     * 通用单表主键更新
     * 
     * @param entity
     * @param className
     * @return
     */
    public Response<Object> update(Object entity, String className) {
        MyMapper myMapper = myMapperMap.get(className);
        Class<?> clazz = myMapperClassMap.get(className);
        if (null == myMapper || null == clazz || null == entity) {
            return notSupported();
        }
        if(!clazz.isAssignableFrom(entity.getClass())){
            entity = GsonUtil.fromJson(GsonUtil.toJson(entity),clazz);            
        }
        // 优先通过 BaseService更新
        BaseService baseService = baseServiceMap.get(className);
        // As in add, the BaseService path does no eviction here. The mapper path evicts the
        // entity's own key entry and then all list entries.
        if (null != baseService) {
            baseService.updateNotNull(entity);
        } else {
            myMapper.updateByPrimaryKeySelective(entity);

            cacheEvict(entity, className);
        }

        return new Response<Object>(entity);
    }

    /**
     * 通用单表条件更新
     * 
     * @param entity
     * @param className
     * @param queryTree
     * @return
     */
    public Response<Object> updateByQueryTree(Object entity, String className,
            QueryTree queryTree) {
        MyMapper myMapper = myMapperMap.get(className);
        Class<?> clazz = myMapperClassMap.get(className);
        if (null == myMapper || null == clazz || null == entity
                || null == queryTree) {
            return notSupported();
        }
        Example example = QueryUtils.queryTree2Example(queryTree, clazz);
        QueryUtils.clearPageOrder();

        // 只有在有条件的情况下，才进行更新
        if (!hasValidCriteria(example)) {
            return notSupported();
        }
        // Criteria are checked before conversion, so a request with no conditions is refused
        // without touching the body.
        if(!clazz.isAssignableFrom(entity.getClass())){
            entity = GsonUtil.fromJson(GsonUtil.toJson(entity),clazz);            
        }
        // Writes only the entity's non-null fields into every row the Example matches.
        myMapper.updateByExampleSelective(entity, example);

        // 按条件更新无法定位具体缓存 key，清除当前实体类的所有列表缓存
        cacheEvict(null, className);

        return new Response<Object>(entity);
    }

    @Async
    private void cacheEvict(Object key, String className) {
        // Without a cache bean every eviction does nothing. Per-key entries are removed for each
        // element of a collection or for a single key, and a null key skips that step. The
        // className@* and className#* entries are then removed every time.
        if (cacheService == null) {
            return;
        }
        // A collection of entities drops the key entry of each.
        if (key instanceof Collection) {
            for (Object o : (Collection<?>) key) {
                cacheService.del(getCacheKeyByPrimaryKey(o, className));
            }
        } else if (null != key) {
            String cacheKey = getCacheKeyByPrimaryKey(key, className);
            cacheService.del(cacheKey);
        }
        // 清除当前实体类的所有列表缓存
        cacheService.del(cacheService.keys(className + "@" + "*"));
        cacheService.del(cacheService.keys(className + "#" + "*"));
    }

    private String getCacheKeyByPrimaryKey(Object key, String className) {
        // Keys of exactly type String, Integer or Long use their toString, so 5 for com.x.User
        // becomes com.x.User_5. Any other object, such as an entity, is reduced by
        // EntityUtils.getKey with _ as the separator.
        if (String.class.equals(key.getClass())
                || Integer.class.equals(key.getClass())
                || Long.class.equals(key.getClass())) {
            return className + "_" + key.toString();
        }
        return className + "_" + EntityUtils.getKey(key, "_");
    }

    /**
     * Shared 404 reply for unknown classes, missing input, and condition-based operations without
     * valid criteria.
     */
    private Response<Object> notSupported() {
        return new Response<Object>("404", "方法不支持");
    }

    /**
     * Runs on every ContextRefreshedEvent, and the containsValue checks skip beans that are
     * already registered. A failure for one bean is logged and the scan moves on to the next,
     * while a failure outside the per-bean try blocks ends the scan.
     */
    @Override
    public void onApplicationEvent(ContextRefreshedEvent event) {

        try {

            // 解析MyMapper
            Map<String, MyMapper> beanMap = BeanHolder
                    .getBeans(MyMapper.class);
            if (null != beanMap && !beanMap.isEmpty()) {
                for (MyMapper myMapper : beanMap.values()) {
                    if (myMapperMap.containsValue(myMapper)) {
                        continue;
                    }
                    try {
                        Class<?> clazz = myMapper.getClass();
                        // The entity class is the generic argument the mapper bean's class gives
                        // to MyMapper. If none is found, the mapper is not registered. If two
                        // mappers map the same entity, the one processed later stays in the map.
                        Class<?> gt = EntityUtils.getGenericType(clazz,
                                MyMapper.class);
                        if (null != gt) {
                            myMapperMap.put(gt.getName(), myMapper);
                            myMapperClassMap.put(gt.getName(), gt);
                        }
                    } catch (Exception e) {
                        logger.error("Parase myMapper error!", e);
                    }
                }
            }

            // 解析BaseService
            Map<String, BaseService> bsBeanMap = BeanHolder.getBeans(BaseService.class);
            if (null != bsBeanMap && !bsBeanMap.isEmpty()) {
                for (BaseService bs : bsBeanMap.values()) {
                    if (baseServiceMap.containsValue(bs)) {
                        continue;
                    }
                    try {
                        Class<?> clazz = bs.getClass();
                        // BaseService beans are matched on their generic argument to IService, and
                        // only beans where a class is found go into baseServiceMap.
                        Class<?> gt = EntityUtils.getGenericType(clazz,
                                IService.class);
                        if (null != gt) {
                            baseServiceMap.put(gt.getName(), bs);
                        }
                    } catch (Exception e) {
                        logger.error("Parase myMapper error!", e);
                    }
                }
            }  
            
            
        } catch (Exception e) {
            logger.error("CommonMicroService初始化异常!", e);
        }

    }

}
