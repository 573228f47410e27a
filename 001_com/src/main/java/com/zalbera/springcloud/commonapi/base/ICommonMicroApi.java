/*
 * Declares one untyped REST facade under /common/micro for working on any supported entity type.
 * The className request parameter names the type, and the body carries raw entities, ids,
 * QueryTree filters or an AddOrUpdateRequest. For that reason bodies are declared as Object, and
 * their expected shape depends on className. Counts come back as Response<Integer>,
 * supportedSearchClasses reports the accepted names as a single String, and getCurrentTimeStr
 * returns a String. The remaining operations return Response<Object>.
 */
package com.zalbera.springcloud.commonapi.base;

import com.zalbera.springcloud.commonapi.base.request.AddOrUpdateRequest;
import com.zalbera.springcloud.commonapi.base.response.Response;
import com.zalbera.springcloud.commonapi.query.QueryTree;

import java.util.List;

import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;

public interface ICommonMicroApi {

	/**
	 * 获取当前系统时间字符串
	 */
	@RequestMapping(value = "/common/micro/getCurrentTimeStr", method = RequestMethod.GET)
	public Response<String> getCurrentTimeStr();
	
	/**
	 * 通用方法：根据类型和条件查询
	 */
	@RequestMapping(value = "/common/micro/search", method = RequestMethod.POST)
	public Response<Object> search(@RequestBody QueryTree queryTree, @RequestParam("className") String className);
	
	/**
	 * 通用方法：根据类型和条件 返回数据条数
	 */
	@RequestMapping(value = "/common/micro/countByQueryTree", method = RequestMethod.POST)
	public Response<Integer> countByQueryTree(@RequestBody QueryTree queryTree, @RequestParam("className") String className);
	
	/**
	 * 通用方法：根据类型和实体条件 返回数据条数
	 */
	@RequestMapping(value = "/common/micro/countByEntity", method = RequestMethod.POST)
	public Response<Integer> countByEntity(@RequestBody Object entity, @RequestParam("className") String className);
	
	/**
	 * 支持查询的类
	 */
	@RequestMapping(value = "/common/micro/supportedSearchClasses", method = RequestMethod.GET)
	public Response<String> supportedSearchClasses();
	
	/**
	 * 新增
	 */
	@RequestMapping(value = "/common/micro/add", method = RequestMethod.POST)
	public Response<Object> add(@RequestBody Object entity, @RequestParam("className") String className);
	
	/**
	 * Takes a JSON array of entities of the type named by className and adds them in one call.
	 */
	@RequestMapping(value = "/common/micro/batchAdd", method = RequestMethod.POST)
	public Response<Object> batchAdd(@RequestBody List<Object> entities, @RequestParam("className") String className);
	
	/**
	 * Batch counterpart of update, where the list holds entities of the className type.
	 */
	@RequestMapping(value = "/common/micro/batchUpdate", method = RequestMethod.POST)
	public Response<Object> batchUpdate(@RequestBody List<Object> entities, @RequestParam("className") String className);
	
	/**
	 * Unlike the typed delete in ICRUDMicroApi, the id is sent as the POST body rather than in the
	 * path and is typed Object, so any JSON value is accepted.
	 */
	@RequestMapping(value = "/common/micro/delete", method = RequestMethod.POST)
	public Response<Object> delete(@RequestBody Object id, @RequestParam("className") String className);
	
	/**
	 * 通用方法：根据类型和条件删除
	 * 
	 * @param entity
	 */
	@RequestMapping(value = "/common/micro/deleteByEntity", method = RequestMethod.POST)
	public Response<Object> deleteByEntity(@RequestBody Object entity, @RequestParam("className") String className);
	
	/**
	 * 通用方法：根据类型和过滤条件删除
	 * 
	 * @param queryTree
	 */
	@RequestMapping(value = "/common/micro/deleteByQueryTree", method = RequestMethod.POST)
	public Response<Object> deleteByQueryTree(@RequestBody QueryTree queryTree, @RequestParam("className") String className);
	
	/**
	 * Updates one entity of the className type; to update by filter, use updateByQueryTree, whose
	 * request bundles the new values with a QueryTree.
	 */
	@RequestMapping(value = "/common/micro/update", method = RequestMethod.POST)
	public Response<Object> update(@RequestBody Object entity, @RequestParam("className") String className);
	
	/**
	 * 通用方法：根据类型和条件修改
	 * 
	 * @param addOrUpdateRequest
	 */
	@RequestMapping(value = "/common/micro/updateByQueryTree", method = RequestMethod.POST)
	public Response<Object> updateByQueryTree(@RequestBody AddOrUpdateRequest<Object> addOrUpdateRequest, @RequestParam("className") String className);


}
