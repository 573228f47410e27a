/*
 * Generic REST base for an entity type T. Each endpoint first hands its input to the subclass's
 * validate hook, with a MethodType naming the operation. It then delegates to the injected
 * BaseService<T> and wraps the outcome in a Response. Because validate runs before every service
 * call except in batchDeleteByEntity's per-element loop, throwing from it is how a subclass
 * rejects a request. Add, update and batchAdd echo the submitted entity or list, reads return what
 * the service found, and the deletes and batchUpdate return an empty Response.
 */
package com.zalbera.springcloud.datasource.base;

import com.zalbera.springcloud.commonapi.base.ICRUDMicroApi;
import com.zalbera.springcloud.commonapi.base.response.Response;
import com.zalbera.springcloud.commonapi.log.SystemControllerLog;
import com.zalbera.springcloud.commonapi.query.QueryTree;
import com.zalbera.springcloud.datasource.util.QueryUtils;

import io.swagger.annotations.ApiOperation;

import java.lang.reflect.ParameterizedType;
import java.util.Iterator;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;

import tk.mybatis.mapper.entity.Example;

/**
 * <p>
 * <b>DataSource-AbstractCRUDController</b>
 * </p>
 *
 */
public abstract class AbstractCRUDController<T> implements ICRUDMicroApi<T> {

    /**
     * Resolved by its generic type, so a BaseService bean for the same T must exist.
     */
    @Autowired
    private BaseService<T> baseService;

    /**
     * 参数校验
     *
     * @param methodType
     * @param arg
     */
    public abstract void validate(AbstractCRUDController.MethodType methodType, Object arg);

    /**
     * 新增
     *
     * @param entity 包含参数
     * @return Response<T> 包含结果
     */
    @Override
    @ApiOperation(value = "新增", notes = "新增")
    @RequestMapping(value = "/add", method = RequestMethod.POST)
    @SystemControllerLog(description = "新增")
    public Response<T> add(@RequestBody T entity) {
        // The same entity object is returned after the save, so any key the service wrote back
        // into it appears in the response.
        validate(MethodType.ADD, entity);
        baseService.save(entity);
        return new Response<>(entity);
    }


    /**
     * 根据ID删除
     *
     * @param id
     * @return Response<T>包含结果
     */
    @Override
    @ApiOperation(value = "根据ID删除", notes = "根据ID单个删除")
    @RequestMapping(value = "/delete/{id}", method = RequestMethod.GET)
    @SystemControllerLog(description = "根据ID删除")
    public Response<T> delete(@PathVariable("id") String id) {
        validate(MethodType.DELETE, id);
        // The id string is passed as the key; when caching is on, BaseService also drops the
        // cached entry for that id.
        baseService.deleteByPrimaryKey(id);
        return new Response<T>();
    }

    @ApiOperation(value = "根据实体对象删除", notes = "根据实体对象单个删除")
    @RequestMapping(value = "/deleteByEntity", method = RequestMethod.POST)
    @SystemControllerLog(description = "根据实体对象删除")
    public Response<T> deleteByEntity(@RequestBody T entity) {
        validate(MethodType.DELETEBYENTITY, entity);
        // The whole entity is passed as the key argument. Cache eviction then builds the cache key
        // from the entity's key getters, which for a single key gives the same entry as the
        // id-based delete.
        baseService.deleteByPrimaryKey(entity);
        return new Response<T>();
    }

    /**
     * 根据实体对象中ID更新
     *
     * @param entity 包含参数
     * @return Response<T>包含结果
     */
    @Override
    @ApiOperation(value = "更新", notes = "根据实体中ID单个更新")
    @RequestMapping(value = "/update", method = RequestMethod.POST)
    @SystemControllerLog(description = "根据实体中ID单个更新")
    public Response<T> update(@RequestBody T entity) {
        validate(MethodType.UPDATE, entity);
        // Only non-null fields are written, so fields left out of the request body keep their
        // stored values.
        baseService.updateNotNull(entity);
        return new Response<>(entity);
    }

    /**
     * 根据ID查询
     *
     * @param id
     * @return Response<T> 包含结果
     */
    @Override
    @ApiOperation(value = "根据ID查询", notes = "根据ID单个查询")
    @RequestMapping(value = "/{id}", method = RequestMethod.GET)
    @SystemControllerLog(description = "根据ID查询")
    public Response<T> get(@PathVariable("id") String id) {
        validate(MethodType.GET, id);
        // When no row matches, the null result is wrapped as is.
        T t = baseService.selectByKey(id);
        return new Response<>(t);
    }

    @ApiOperation(value = "根据实体主键获取实体对象", notes = "根据实体主键获取实体对象")
    @RequestMapping(value = "/getByEntity", method = RequestMethod.POST)
    @SystemControllerLog(description = "根据实体主键获取实体对象")
    public Response<T> getByEntity(@RequestBody T entity) {
        validate(MethodType.GETBYENTITY, entity);
        T t = baseService.selectByKey(entity);
        return new Response<>(t);
    }

    /**
     * 根据查询条件树批量查询
     *
     * @param queryTree 包含参数
     * @return Response<T> 包含结果
     */
    @Override
    @ApiOperation(value = "条件查询", notes = "根据查询条件树批量查询")
    @RequestMapping(value = "/search", method = RequestMethod.POST)
    @SystemControllerLog(description = "根据查询条件树批量查询")
    public Response<T> search(@RequestBody QueryTree queryTree) {
        validate(MethodType.SEARCH, queryTree);
        // Reads T from the generic superclass. This only works when the concrete controller
        // directly extends AbstractCRUDController with a concrete type argument, as in
        // UserController extends AbstractCRUDController<User>; otherwise the cast to
        // ParameterizedType fails.
        Class clazz = (Class) ((ParameterizedType) this.getClass().getGenericSuperclass()).getActualTypeArguments()[0];
        // The query tree becomes a tk.mybatis Example for that class, which BaseService may answer
        // from its list cache.
        Example example = QueryUtils.queryTree2Example(queryTree, clazz);
        return new Response<>(baseService.selectByExample(example));
    }

    @ApiOperation(value = "根据实体查询", notes = "根据实体查询")
    @RequestMapping(value = "/searchByEntity", method = RequestMethod.POST)
    @SystemControllerLog(description = "根据实体查询")
    public Response<T> searchByEntity(@RequestBody T entity) {
        validate(MethodType.SEARCHBYENTITY, entity);
        // The entity's non-null fields become the equality conditions of the select.
        return new Response<T>(baseService.select(entity, 0, 100));
    }


    @ApiOperation(value = "批量添加实体对象", notes = "批量添加实体对象")
    @RequestMapping(value = "/batchAdd", method = RequestMethod.POST)
    @SystemControllerLog(description = "批量添加实体对象")
    public Response<T> batchAdd(@RequestBody List<T> entityList) {
        validate(MethodType.BATCHADD, entityList);
        // Elements are inserted one by one by the service, and the submitted list itself is echoed
        // back.
        baseService.batchInsert(entityList);
        return new Response<>(entityList);
    }

    @ApiOperation(value = "批量硬删除实体对象", notes = "批量硬删除实体对象")
    @RequestMapping(value = "/batchDeleteByEntity", method = RequestMethod.POST)
    @SystemControllerLog(description = "批量硬删除实体对象")
    public Response<T> batchDeleteByEntity(@RequestBody List<T> entityList) {
        // A null or empty list deletes nothing and still returns an empty Response.
        if (entityList != null && entityList.size() > 0) {
            Iterator<T> iterator = entityList.iterator();
            while(iterator.hasNext()) {
                T t = iterator.next();
                // Each element is validated with the DELETEBYENTITY type right before its own
                // delete. A rejection part way through therefore comes after the deletes for the
                // earlier elements have already been issued.
                validate(MethodType.DELETEBYENTITY, t);
                baseService.deleteByPrimaryKey(t);
            }
        }
        return new Response<T>();
    }

    @ApiOperation(value = "批量修改实体对象", notes = "批量修改实体对象")
    @RequestMapping(value = "/batchUpdate", method = RequestMethod.POST)
    @SystemControllerLog(description = "批量修改实体对象")
    public Response<T> batchUpdate(@RequestBody List<T> entityList) {
        validate(MethodType.BATCHUPDATE, entityList);
        // Only the non-null fields of each element are written, and the response carries no body.
        baseService.batchUpdateNotNull(entityList);
        return new Response<>();
    }

    /**
     * Names the operation passed to validate and to the test hook processEntity, so one method can
     * branch per endpoint.
     */
    public enum MethodType {ADD, DELETE, UPDATE, GET, SEARCH, SEARCHBYENTITY, DELETEBYENTITY, GETBYENTITY, BATCHADD, BATCHDELETEBYENTITY, BATCHUPDATE}
}
