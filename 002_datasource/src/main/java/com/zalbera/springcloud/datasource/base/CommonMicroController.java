/*
 * Exposes the generic single-table operations as HTTP endpoints under /common/micro. Each method
 * passes its arguments unchanged to CommonMicroService and returns that service's Response as is.
 * The className request parameter picks the table. It must equal the fully qualified name of an
 * entity class that CommonMicroService registered when the application context refreshed; any
 * other name gets a code 404 Response from the service. Request bodies are typed as Object, so the
 * service converts them to the entity class before use. The only endpoint that does not use
 * CommonMicroService is the time endpoint, which calls BranchSettingService.
 */
package com.zalbera.springcloud.datasource.base;

import com.zalbera.springcloud.commonapi.base.ICommonMicroApi;
import com.zalbera.springcloud.commonapi.base.request.AddOrUpdateRequest;
import com.zalbera.springcloud.commonapi.base.response.Response;
import com.zalbera.springcloud.commonapi.log.SystemControllerLog;
import com.zalbera.springcloud.commonapi.query.QueryTree;
import com.zalbera.springcloud.datasource.db.service.BranchSettingService;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * 通用【有限的】单表操作，仅提供对于无强业务规则的表的操作，能简便的实现增删改查操作，直接对外提供rpc服务，
 * 无需编写实现类及controller接口
 * 
 *
 */
@RestController
public class CommonMicroController implements ICommonMicroApi {
    
	/**
	 * Used only by getCurrentTimeStr; no other endpoint touches it.
	 */
	@Autowired
	private BranchSettingService branchSettingService;
	
    /**
     * Holds the entity registry and the cache handling behind every /common/micro endpoint except
     * getCurrentTimeStr.
     */
    @Autowired
    private CommonMicroService commonMicroService;

    @RequestMapping(value = "/common/micro/getCurrentTimeStr", method = RequestMethod.GET)
	@SystemControllerLog(description="获取当前系统时间")
	public Response<String> getCurrentTimeStr() {
		return branchSettingService.getCurrentTimeStr();
	}

    /**
     * Returns a Response whose page info holds the matching rows. The total comes from PageHelper
     * when the mapper returns a paged list; otherwise it is the number of rows returned.
     */
    @RequestMapping(value = "/common/micro/search",method = RequestMethod.POST)
    @SystemControllerLog(description="通用单表查询")
    public Response<Object> search(@RequestBody QueryTree queryTree,
                    @RequestParam(value="className") String className) {
        return commonMicroService.search(queryTree, className);
    }

    @RequestMapping(value = "/common/micro/countByQueryTree",method = RequestMethod.POST)
    @SystemControllerLog(description="通用根据条件树查询数量")
    public Response<Integer> countByQueryTree(@RequestBody QueryTree queryTree,
            @RequestParam(value="className") String className) {
        return commonMicroService.countByQueryTree(queryTree, className);
    }
    
    /**
     * The body may be a plain JSON object rather than the entity type. The service converts it,
     * and the mapper counts rows whose columns equal its non-null fields.
     */
    @RequestMapping(value = "/common/micro/countByEntity",method = RequestMethod.POST)
    @SystemControllerLog(description="通用根据实体查询数量")
    public Response<Integer> countByEntity(@RequestBody Object entity,
            @RequestParam(value="className") String className) {
        return commonMicroService.countByEntity(entity, className);
    }

    /**
     * Lists the names accepted as className, which are the keys of the service's mapper registry.
     */
    @RequestMapping(value = "/common/micro/supportedSearchClasses",method = RequestMethod.GET)
    @SystemControllerLog(description="获得支持搜索的类")
    public Response<String> supportedSearchClasses() {
        return commonMicroService.getSupportedClasses();
    }

    @RequestMapping(value="/common/micro/add",method = RequestMethod.POST)
    @SystemControllerLog(description="通用单表新增")
    public Response<Object> add(@RequestBody Object entity,
            @RequestParam(value="className") String className) {
        return commonMicroService.add(entity, className);
    }

    /**
     * An empty list is refused with 404. Otherwise the elements are converted one by one, and the
     * converted list is returned.
     */
    @RequestMapping(value="/common/micro/batchAdd",method = RequestMethod.POST)
    @SystemControllerLog(description="通用单表批量新增")
    public Response<Object> batchAdd(@RequestBody List<Object> list,
            @RequestParam(value="className") String className) {
        return commonMicroService.batchAdd(list, className);
    }
    
    /**
     * Updates each element by primary key, writing only its non-null fields, and returns the
     * converted list.
     */
    @RequestMapping(value="/common/micro/batchUpdate",method = RequestMethod.POST)
    @SystemControllerLog(description="通用单表批量新增")
    public Response<Object> batchUpdate(@RequestBody List<Object> list,
            @RequestParam(value="className") String className) {
        return commonMicroService.batchUpdate(list, className);
    }

    /**
     * The body is the primary key. A scalar value is used directly, while a JSON object is first
     * turned into an entity whose key fields identify the row.
     */
    @RequestMapping(value="/common/micro/delete",method = RequestMethod.POST)
    @SystemControllerLog(description="通用单表主键删除")
    public Response<Object> delete(@RequestBody Object o,
            @RequestParam(value="className") String className) {
        return commonMicroService.delete(o, className);
    }
    
    /**
     * Deletes every row whose columns equal the non-null fields of the body.
     */
    @RequestMapping(value="/common/micro/deleteByEntity",method = RequestMethod.POST)
    @SystemControllerLog(description="通用单表根据实体属性作为条件进行删除")
    public Response<Object> deleteByEntity(@RequestBody Object o,
            @RequestParam(value="className") String className) {
        return commonMicroService.deleteByEntity(o, className);
    }
    
    /**
     * Refused with 404 when the QueryTree yields no valid criteria, so an empty tree cannot delete
     * the whole table.
     */
    @RequestMapping(value="/common/micro/deleteByQueryTree",method = RequestMethod.POST)
    @SystemControllerLog(description="通用单表条件删除")
    public Response<Object> deleteByQueryTree(@RequestBody QueryTree queryTree,
            @RequestParam(value="className") String className) {
        return commonMicroService.deleteByQueryTree(queryTree, className);
    }

    /**
     * Updates by primary key, writing only non-null fields, and returns the converted entity.
     */
    @RequestMapping(value="/common/micro/update",method = RequestMethod.POST)
    @SystemControllerLog(description="通用单表主键更新")
    public Response<Object> update(@RequestBody Object entity,
            @RequestParam(value="className") String className) {
        return commonMicroService.update(entity, className);
    }

    /**
     * The wrapper carries both the new field values and the QueryTree that selects the rows. Like
     * deleteByQueryTree, the request is refused when the tree has no valid criteria.
     */
    @RequestMapping(value="/common/micro/updateByQueryTree",method = RequestMethod.POST)
    @SystemControllerLog(description="通用单表条件更新")
    public Response<Object> updateByQueryTree(@RequestBody AddOrUpdateRequest<Object> addOrUpdateRequest,
            @RequestParam(value="className") String className) {
        return commonMicroService.updateByQueryTree(addOrUpdateRequest.getEntity(), className, addOrUpdateRequest.getQueryTree());
    }
}
