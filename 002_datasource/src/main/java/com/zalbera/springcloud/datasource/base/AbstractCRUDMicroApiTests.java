/*
 * Ordered integration test base that drives an ICRUDMicroApi<T> through add, get, search, update
 * and delete on one entity. NAME_ASCENDING ordering, together with the s1 to s5 prefixes, makes
 * the steps run in sequence. The static field t carries the entity returned by add into the later
 * steps. A subclass supplies processEntity to build the entity for ADD and to adjust it for the
 * other steps. Each response must carry result code "200" and then pass judgeResponse's rule for
 * its operation.
 */
package com.zalbera.springcloud.datasource.base;

import com.zalbera.springcloud.commonapi.base.ICRUDMicroApi;
import com.zalbera.springcloud.commonapi.base.response.Response;
import com.zalbera.springcloud.commonapi.query.QueryCondition;
import com.zalbera.springcloud.commonapi.query.QueryTree;

import java.beans.PropertyDescriptor;
import java.lang.reflect.Method;
import java.util.Iterator;
import java.util.Set;

import org.apache.commons.collections.CollectionUtils;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.util.Assert;

import tk.mybatis.mapper.entity.EntityColumn;
import tk.mybatis.mapper.mapperhelper.EntityHelper;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public abstract class AbstractCRUDMicroApiTests<T> {


    @Autowired
    public ICRUDMicroApi<T> iCRUDMicroApi;

    /**
     * Static because JUnit creates a new instance for each test method; an instance field would
     * lose the added entity between s1 and s2.
     */
    private static Object t;

    public abstract T processEntity(AbstractCRUDController.MethodType methodType, T t);

    @Test
    public void s1_add() {
        System.out.println("s1_add begin...");
        // ADD receives null, so processEntity must build a fresh entity here.
        T entity = processEntity(AbstractCRUDController.MethodType.ADD, null);
        Response<T> rsp = iCRUDMicroApi.add(entity);
        Assert.isTrue(judgeResponse(AbstractCRUDController.MethodType.ADD, rsp), "add失败!");
        // The entity from the response is kept rather than the one sent, so a key the server
        // filled in is what getId later reads.
        t = rsp.getResponseEntity();
        System.out.println("s1_add end...");
    }

    @Test
    public void s2_get() {
        System.out.println("s2_get begin...");
        // The return value is ignored here, so the hook can only change t in place.
        processEntity(AbstractCRUDController.MethodType.GET, (T) t);
        String id = getId();
        Assert.notNull(id, "id为空!");
        Response<T> rsp = iCRUDMicroApi.get(id);
        Assert.isTrue(judgeResponse(AbstractCRUDController.MethodType.GET, rsp), "get失败!");
        System.out.println("s2_get end...");
    }

    @Test
    public void s3_search() {
        System.out.println("s3_search begin...");
        processEntity(AbstractCRUDController.MethodType.SEARCH, (T) t);
        String id = getId();
        Assert.notNull(id, "id为空!");

        // The key property name comes from the tk.mybatis entity metadata of t's class. With
        // several key columns, only the first one the set yields is used.
        Set<EntityColumn> columnList = EntityHelper.getPKColumns(t.getClass());
        Assert.isTrue(CollectionUtils.isNotEmpty(columnList), "无主键!");
        String pk = null;
        Iterator<EntityColumn> iterator = columnList.iterator();
        if (iterator.hasNext()) {
            EntityColumn e = iterator.next();
            pk = e.getProperty();
        }
        QueryTree queryTree = new QueryTree();
        // Filters on that key equal to the id, so the search should return at least the row added
        // in s1.
        queryTree.where(pk, QueryCondition.Operator.EQUAL, new Object[]{id});
        Response<T> rsp = iCRUDMicroApi.search(queryTree);
        Assert.isTrue(judgeResponse(AbstractCRUDController.MethodType.SEARCH, rsp), "search失败!");
        System.out.println("s3_search end...");
    }

    @Test
    public void s4_update() {
        System.out.println("s4_update begin...");
        // Unlike get and search, this step sends the entity returned by the hook.
        T entity = processEntity(AbstractCRUDController.MethodType.UPDATE, (T) t);
        Response<T> rsp = iCRUDMicroApi.update(entity);
        Assert.isTrue(judgeResponse(AbstractCRUDController.MethodType.UPDATE, rsp), "update失败!");
        System.out.println("s4_update end...");
    }

    @Test
    public void s5_delete() {
        System.out.println("s5_delete begin...");
        processEntity(AbstractCRUDController.MethodType.DELETE, (T) t);
        String id = getId();
        Assert.notNull(id, "id为空!");
        Response<T> rsp = iCRUDMicroApi.delete(id);
        // The delete itself only needs a success code. Absence is checked by the follow-up get,
        // which must succeed but carry no entity.
        Assert.isTrue(checkResponse(rsp), "delete失败!");
        rsp = iCRUDMicroApi.get(id);
        Assert.isTrue(judgeResponse(AbstractCRUDController.MethodType.DELETE, rsp), "delete失败,依然能查到数据!");
        System.out.println("s5_delete end...");
    }

    public boolean judgeResponse(AbstractCRUDController.MethodType methodType, Response<T> rsp) {
        // A missing or non-200 response, or a null type, fails before any per-operation rule is
        // checked.
        if (!checkResponse(rsp) || null == methodType) {
            return false;
        } else {
            switch (methodType) {
                case ADD:
                    return null != rsp.getResponseEntity();
                case DELETE:
                    return null == rsp.getResponseEntity();
                case GET:
                    return null != rsp.getResponseEntity();
                case SEARCH:
                    // SEARCH passes only when the page info holds a non-empty list, e.g. the one
                    // row matched by key in s3.
                    return null != rsp.getPageInfo() && CollectionUtils.isNotEmpty(rsp.getPageInfo().getList());
                case UPDATE:
                    return null != rsp.getResponseEntity();
                // Types with no case here, such as BATCHADD, always count as failures.
                default:
                    return false;
            }
        }
    }

    public boolean checkResponse(Response<T> rsp) {
        // Success means the server result code equals the string "200".
        return null != rsp && null != rsp.getServerResult() && "200".equals(rsp.getServerResult().getResultCode());
    }

    /**
     * Reads the first key property of t through its JavaBean getter and returns it as a string;
     * the loop returns on its first column. Any failure yields null after printing the stack
     * trace, and the callers' notNull asserts turn that null into an "id为空!" failure. Failures
     * include t still being null because s1 failed, or the key value being null.
     */
    private String getId() {
        try {
            Set<EntityColumn> columnList = EntityHelper.getPKColumns(t.getClass());
            for (EntityColumn e : columnList) {
                PropertyDescriptor pd = new PropertyDescriptor(e.getProperty(), t.getClass());
                Method keyGetMethod = pd.getReadMethod();
                return keyGetMethod.invoke(t).toString();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
}
