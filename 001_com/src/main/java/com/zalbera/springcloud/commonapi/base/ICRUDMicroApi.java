/*
 * Declares the generic CRUD REST contract that an entity-specific micro-service exposes for its
 * type T. Single and batch writes take one entity or a list of entities as a JSON body. Lookups
 * and deletes by id take the id from the URL path, while condition-based queries take either an
 * example entity or a QueryTree. Every operation, batch and search calls included, returns a
 * Response<T>: list results belong in its pageInfo, single results in responseEntity, and the
 * status in serverResult.
 */
package com.zalbera.springcloud.commonapi.base;

import com.zalbera.springcloud.commonapi.base.response.Response;
import com.zalbera.springcloud.commonapi.log.SystemControllerLog;
import com.zalbera.springcloud.commonapi.query.QueryTree;

import java.util.List;

import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;

public interface ICRUDMicroApi<T> {

  @RequestMapping(value = "/add", method = RequestMethod.POST)
  @SystemControllerLog(description = "ICRUDMicroApi新增")
  public Response<T> add(@RequestBody T entity);
  
  @RequestMapping(value = "/batchAdd", method = RequestMethod.POST)
  @SystemControllerLog(description = "ICRUDMicroApi批量新增")
  public Response<T> batchAdd(@RequestBody List<T> entities);
  
  /**
   * Deleting by id is mapped to HTTP GET rather than POST, so callers must issue a GET to
   * /delete/{id}.
   */
  @RequestMapping(value = "/delete/{id}", method = RequestMethod.GET)
  @SystemControllerLog(description = "ICRUDMicroApi根据ID删除")
  public Response<T> delete(@PathVariable("id") String id);
  
  @RequestMapping(value = "/deleteByEntity", method = RequestMethod.POST)
  @SystemControllerLog(description = "ICRUDMicroApi根据联合主键删除")
  public Response<T> deleteByEntity(@RequestBody T entity);
  
  @RequestMapping(value = "/batchDeleteByEntity", method = RequestMethod.POST)
  @SystemControllerLog(description = "ICRUDMicroApi批量删除")
  public Response<T> batchDeleteByEntity(@RequestBody List<T> entities);
  
  @RequestMapping(value = "/update", method = RequestMethod.POST)
  @SystemControllerLog(description = "ICRUDMicroApi更新")
  public Response<T> update(@RequestBody T entity);
  
  @RequestMapping(value = "/batchUpdate", method = RequestMethod.POST)
  @SystemControllerLog(description = "ICRUDMicroApi批量更新")
  public Response<T> batchUpdate(@RequestBody List<T> entities);
  
  /**
   * The bare /{id} pattern is registered for GET only, and the GET path /delete/{id} has two
   * segments, so the two do not collide.
   */
  @RequestMapping(value = "/{id}", method = RequestMethod.GET)
  @SystemControllerLog(description = "ICRUDMicroApi根据ID获取对象")
  public Response<T> get(@PathVariable("id") String id);
  
  @RequestMapping(value = "/getByEntity", method = RequestMethod.POST)
  @SystemControllerLog(description = "ICRUDMicroApi根据条件获取对象")
  public Response<T> getByEntity(@RequestBody T entity);
  
  @RequestMapping(value = "/search", method = RequestMethod.POST)
  @SystemControllerLog(description = "ICRUDMicroApi根据条件 查询，带分页")
  public Response<T> search(@RequestBody QueryTree queryTree);
  
  @RequestMapping(value = "/searchByEntity", method = RequestMethod.POST)
  @SystemControllerLog(description = "ICRUDMicroApi根据实体查询")
  public Response<T> searchByEntity(@RequestBody T entity);
}
