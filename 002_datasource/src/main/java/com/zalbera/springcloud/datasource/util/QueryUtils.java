/*
 * Turns a QueryTree into query input for MyBatis, either a plain parameter map or a tk.mybatis
 * Example, and derives an MD5 cache key from a finished Example. Both converters walk the tree's
 * OR groups, and each group's conditions are joined with AND through handleAndConditions and
 * handleQueryCondition. queryTree2Example also starts a PageHelper page on the calling thread.
 * That page stays pending until a query uses it, so getKeyByExample must read it before the query
 * runs. clearPageOrder drops the pending page and ordering when no query follows.
 */
package com.zalbera.springcloud.datasource.util;

import com.github.orderbyhelper.OrderByHelper;
import com.github.pagehelper.Page;
import com.github.pagehelper.PageHelper;
import com.github.pagehelper.SqlUtil;
import com.zalbera.springcloud.commonapi.query.ForeignField;
import com.zalbera.springcloud.commonapi.query.OrderMethod;
import com.zalbera.springcloud.commonapi.query.Pagination;
import com.zalbera.springcloud.commonapi.query.QueryCondition;
import com.zalbera.springcloud.commonapi.query.QueryTree;
import com.zalbera.springcloud.commonapi.utils.DateUtil;
import com.zalbera.springcloud.commonapi.utils.SessionUtil;
import com.zalbera.springcloud.commonapi.utils.encrypt.MD5Encrypt;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;

import tk.mybatis.mapper.entity.EntityColumn;
import tk.mybatis.mapper.entity.Example;
import tk.mybatis.mapper.entity.Example.Criterion;
import tk.mybatis.mapper.mapperhelper.EntityHelper;

public class QueryUtils {
    /**
     * Orders criteria by their condition text, ignoring case, so getKeyByExample gives the same
     * key whatever order the conditions were added in.
     */
    private static final Comparator<Criterion> comparator = (o1, o2) -> o1.getCondition().toLowerCase().compareTo(o2.getCondition().toLowerCase());

    /**
     * The map holds "oredCriteria" (one CriteriaHolder per OR group), one entry per condition
     * field name, "start" and "numPerPage" when paged, and "orderMethods" when sorted.
     */
    public static Map<String, Object> queryTree2Map(QueryTree queryTree) {
        Map<String, Object> map = new HashMap<String, Object>();
        if (CollectionUtils.isNotEmpty(queryTree.getConditions())) {
            List<List<QueryCondition>> orList = QueryTree.getOrList(queryTree);
            List<CriteriaHolder> oredCriteria = new ArrayList<>();
            for (List<QueryCondition> l : orList) {
                CriteriaHolder criteria = new CriteriaHolder();
                // CriteriaHolder is passed where an Example.Criteria is expected, so it is a
                // subtype; handleQueryCondition skips the ForeignField sub-select step for it.
                handleAndConditions(criteria, l, queryTree.getClazz());
                oredCriteria.add(criteria);
            }
            map.put("oredCriteria", oredCriteria);
            // Adds flat field-name keys beside the grouped criteria; a later condition on the same
            // field name overwrites an earlier one.
            for (QueryCondition condition : queryTree.getConditions()) {
                condition2Map(map, condition);
            }
        }
        // 设置分页 假如分页不为空 否则不设置
        if (null != queryTree.getPagination()) {
            map.put("start", queryTree.getPagination().getStart());
            map.put("numPerPage", queryTree.getPagination().getNumPerPage());
        }
        // 设置排序
        if (CollectionUtils.isNotEmpty(queryTree.getOrderMethods())) {
            map.put("orderMethods", queryTree.getOrderMethods());
        }
        return map;

    }

    /**
     * 将queryCondition转换成map
     */
    private static void condition2Map(Map<String, Object> map, QueryCondition condition) {
        // Skipped when the name is blank, there are no values or the first value is null, but
        // children are still visited; e.g. "id" with ["7"] stores "7", while "idList" with ["7"]
        // stores the list ["7"].
        if (StringUtils.isNotBlank(condition.getFieldName()) && null != condition.getFieldValues() && condition.getFieldValues().length > 0 && null != condition.getFieldValues()[0]) {
            if (condition.getFieldValues().length <= 1 && !condition.getFieldName().endsWith("List")) {
                map.put(condition.getFieldName(), condition.getFieldValues()[0]);
            } else {
                map.put(condition.getFieldName(), Arrays.asList(condition.getFieldValues()));
            }
        }
        if (CollectionUtils.isNotEmpty(condition.getChildCondtions())) {
            for (QueryCondition child : condition.getChildCondtions()) {
                condition2Map(map, child);
            }
        }
    }


    public static Example queryTree2Example(QueryTree queryTree, Class<?> entityClazz) {
        if (null == entityClazz) {
            entityClazz = queryTree.getClazz();
        }
        // A null entityClazz falls back to the tree's class, and that class drives the column
        // lookups below.
        Example example = new Example(entityClazz, false);
        if (null != queryTree) {
            example.selectProperties(queryTree.getFields());
            // 设置分页 假如分页不为空 否则不设置
            if (null != queryTree.getPagination()) {
                // Stores the page on the calling thread for the next query; a page size of zero or
                // less becomes Pagination.DEFAULT_NUM_PERPAGE, and isCalTotal decides whether a
                // count query is run.
                PageHelper.startPage(queryTree.getPagination().getPageNo(),
                        (queryTree.getPagination().getNumPerPage() <= 0 ? Pagination.DEFAULT_NUM_PERPAGE : queryTree
                                .getPagination().getNumPerPage()),queryTree.getPagination().isCalTotal());

            } else {
                //不返回总数
                PageHelper.startPage(Pagination.DEFAULT_PAGENO, Pagination.DEFAULT_NUM_PERPAGE,false);
            }
            //设置查询条件，主要是where部分
            if (CollectionUtils.isNotEmpty(queryTree.getConditions())) {
                List<List<QueryCondition>> orList = QueryTree.getOrList(queryTree);
                Example.Criteria criteria = null;
                for (List<QueryCondition> l : orList) {
                    // Each or() opens a new group OR-ed with the earlier ones; the conditions
                    // inside one list are ANDed.
                    criteria = example.or();
                    handleAndConditions(criteria, l, entityClazz);
                }
            }
            // 设置排序
            if (CollectionUtils.isNotEmpty(queryTree.getOrderMethods())) {
                for (OrderMethod orderMethod : queryTree.getOrderMethods()) {
                    Example.OrderBy orderBy = example.orderBy(orderMethod.getField());
                    switch (orderMethod.getMethod()) {
                        case ASC:
                            orderBy.asc();
                            break;
                        case DESC:
                            orderBy.desc();
                            break;
                        // Gives the same plain descending order as DESC; any other method leaves
                        // the column ordered with no explicit direction.
                        case DESC_NULLS_LAST:
                            orderBy.desc();
                            break;
                        default:
                    }
                }
            }
        }

        return example;
    }

    /**
     * 将queryCondition条件转换成example中的条件
     */
    private static void handleAndConditions(Example.Criteria criteria, List<QueryCondition> andList, Class<?> entityClass) {

        for (QueryCondition c : andList) {
            handleQueryCondition(criteria, c, entityClass);
        }
    }

    /**
     * 将queryCondition转成example中的条件
     */
    private static void handleQueryCondition(Example.Criteria criteria, QueryCondition condition, Class<?> entityClass) {

        //处理considition中的Foreignfield注解的条件
        if(!(criteria instanceof CriteriaHolder)){
            // Reads the fields declared on the entity and its direct superclass only; fields of
            // ancestors further up are not searched.
            List<Field> fields = new ArrayList<>(Arrays.asList(entityClass.getDeclaredFields()));
            if (null!=entityClass.getSuperclass()&&!entityClass.getSuperclass().equals(Object.class)) {
                fields.addAll(Arrays.asList(entityClass.getSuperclass().getDeclaredFields()));
            }

            for( Field field : fields ) {
                ForeignField foreignField = field.getAnnotation(ForeignField.class);
                if(null != foreignField && field.getName().equals(condition.getFieldName())) {
                    StringBuilder sb = new StringBuilder();
                    // Builds e.g. conFieldL "id", conFieldR "order_id", table "t_item", field
                    // "sku", value "A'1" into "id IN (SELECT order_id FROM t_item foo WHERE sku =
                    // 'A''1')", with single quotes doubled.
                    sb.append(foreignField.conFieldL()).append(" IN (SELECT ")
                            .append(foreignField.conFieldR()).append(" FROM ")
                            .append(foreignField.tableName()).append(" foo WHERE ")

                            .append(StringUtils.isNotBlank(foreignField.name()) ? foreignField.name() : field.getName());

                    if (null!=condition.getFieldValues()&&condition.getFieldValues().length == 1){
                        sb.append(" = '"+condition.getFieldValues()[0].toString().replace("'", "''")+"'");
                    }else if (null == condition.getFieldValues() || condition.getFieldValues().length == 0){
                        // With no values the sub-select compares against IN (null), which matches
                        // no rows.
                        sb.append(" IN (null)");
                    }else{
                        sb.append(" IN (");
                        for (Object o : condition.getFieldValues()) {
                            sb.append("'"+o.toString().replace("'", "''")+"',");
                        }
                        // Removes the comma left after the last quoted value before closing the
                        // list.
                        sb.deleteCharAt(sb.length()-1).append(")");
                    }

                    if(StringUtils.isNotBlank(foreignField.condition())) {
                        sb.append(" AND " + foreignField.condition());
                    }
                    sb.append(")");
                    // The operator switch below still runs for this same condition, so the field
                    // also gets its ordinary criterion.
                    criteria.andCondition(sb.toString());
                }
            }
        }

        // When the entity property is a Date and the first value is not, each value is parsed with
        // DateUtil.formdate and replaced in the condition's own array; values that do not parse
        // are left as they are.
        if (null!=entityClass&&null!=condition.getFieldValues()&& condition.getFieldValues().length>0&&null!= condition.getFieldValues()[0]&&!Date.class.isAssignableFrom(condition.getFieldValues()[0].getClass())){
            EntityColumn column = EntityHelper.getEntityTable(entityClass).getPropertyMap().get(condition.getFieldName());
            if (null!=column&& Date.class.isAssignableFrom(column.getJavaType())){
                for (int i = 0; i < condition.getFieldValues().length; i++) {
                    Date date = DateUtil.formdate(condition.getFieldValues()[i].toString());
                    if (null!=date){
                        condition.getFieldValues()[i] = date;
                    }
                }
            }
        }

        // Single-value operators read only fieldValues[0]; the like forms wrap it, so "ab" becomes
        // "%ab%".
        switch (condition.getOperator()) {
            //sql的and方式将条件拼接起来
            case IN:
                if (null == condition.getFieldValues() || condition.getFieldValues().length == 0) {
                    // An empty IN becomes a raw "column in (null)" condition, using column() to
                    // turn the property into its column name.
                    criteria.andCondition(column(condition.getFieldName(), entityClass) + " in (null)");
                } else {
                    criteria.andIn(condition.getFieldName(), Arrays.asList(condition.getFieldValues()));
                }
                break;
            case NOT_IN:
                criteria.andNotIn(condition.getFieldName(), Arrays.asList(condition.getFieldValues()));
                break;
            case EQUAL:
                criteria.andEqualTo(condition.getFieldName(), condition.getFieldValues()[0]);
                break;
            case NOT_EQUAL:
                criteria.andNotEqualTo(condition.getFieldName(), condition.getFieldValues()[0]);
                break;
            case FUZZY_MATCH:
                criteria.andLike(condition.getFieldName(), "%" + condition.getFieldValues()[0] + "%");
                break;
            case NOT_FUZZY_MATCH:
                criteria.andNotLike(condition.getFieldName(), "%" + condition.getFieldValues()[0] + "%");
                break;
            case GREATER_THAN:
                criteria.andGreaterThan(condition.getFieldName(), condition.getFieldValues()[0]);
                break;
            case LESS_THAN:
                criteria.andLessThan(condition.getFieldName(), condition.getFieldValues()[0]);
                break;
            case GREATER_EQUAL:
                criteria.andGreaterThanOrEqualTo(condition.getFieldName(), condition.getFieldValues()[0]);
                break;
            case LESS_EQUAL:
                criteria.andLessThanOrEqualTo(condition.getFieldName(), condition.getFieldValues()[0]);
                break;
            case IS_NULL:
                criteria.andIsNull(condition.getFieldName());
                break;
            case IS_NOT_NULL:
                criteria.andIsNotNull(condition.getFieldName());
                break;
            default:
                break;
        }
    }

    /**
     * Maps a property to its column through the entity table metadata; with a null class the
     * property name is returned unchanged.
     */
    private static String column(String property, Class<?> entityClass) {
        String column = property;
        if (null != entityClass) {
            column = EntityHelper.getEntityTable(entityClass).getPropertyMap().get(property).getColumn();
        }
        return column;
    }

    /**
     * Builds a canonical text from the tenant, distinct flag, sorted lower-cased select columns,
     * each OR group's sorted criteria with their values, the order-by clause and the pending page,
     * then hashes it with MD5.
     */
    public static String getKeyByExample(Example e) {
        StringBuilder sb = new StringBuilder();
        String tenantId = SessionUtil.getBranchCode();
        if(StringUtils.isNotEmpty(tenantId)) {
            sb.append("Tenant{tenantId=").append(tenantId).append("}");
        }

        if(e.isDistinct()) {
            sb.append("{DISTINCT}");
        }
        if(CollectionUtils.isNotEmpty(e.getSelectColumns())) {
            List<String> fields = new ArrayList<>();
            for(String field : e.getSelectColumns()) {
                fields.add(field.toLowerCase());
            }
            Collections.sort(fields);
            sb.append("SelectColumns[").append(StringUtils.join(fields,",")).append("]");
        }

        if(CollectionUtils.isNotEmpty(e.getOredCriteria())) {
            for(Example.Criteria c : e.getOredCriteria()) {
                List<Criterion> criteria = c.getAllCriteria();
                if(CollectionUtils.isNotEmpty(criteria)) {
                    if(criteria.size() > 1) {
                        Collections.sort(criteria, comparator);
                    }
                    for(Criterion cn : criteria) {
                        // sub-select conditions get a unique key so they are never shared
                        if(cn.getCondition().contains(" IN (SELECT ")) {
                            // Any sub-select condition returns a random UUID at once, so such
                            // queries never share a key.
                            return UUID.randomUUID().toString();
                        }
                        // E.g. condition "status =" with value 1 adds "status =1#AND#", and "#OR#"
                        // closes each group.
                        sb.append(cn.getCondition().toLowerCase());
                        if(cn.isSingleValue()) {
                            sb.append(cn.getValue());
                        } else if (cn.isBetweenValue()) {
                            sb.append(cn.getValue()).append(",").append(cn.getSecondValue());
                        } else if(cn.isListValue()) {
                            Collection<?> values = (Collection<?>) cn.getValue();
                            if(CollectionUtils.isNotEmpty(values)) {
                                List<String> list = new ArrayList<>();
                                for(Object value : values) {
                                    list.add(String.valueOf(value));
                                }
                                // List values are compared as strings and sorted, so IN (2,1) and
                                // IN (1,2) give the same key.
                                Collections.sort(list);
                                sb.append(StringUtils.join(list,","));
                            }
                        }
                        sb.append("#AND#");
                    }
                    sb.append("#OR#");
                }
            }
        }
        if(StringUtils.isNotEmpty(e.getOrderByClause())) {
            sb.append(e.getOrderByClause().toLowerCase());
        }
        // Reads the thread's pending page set by queryTree2Example, so different pages or sizes
        // give different keys; it is gone once a query has used it.
        Page page = SqlUtil.getLocalPage();
        if(null != page) {
            sb.append("Page{pageNum=").append(page.getPageNum())
                    .append(",pageSize=").append(page.getPageSize())
                    .append(",total=").append(page.getTotal()).append("}");
        }

        return MD5Encrypt.encrypt(sb.toString());

    }


    /**
     * Clears the thread-local page and ordering so they cannot reach a later, unrelated query on
     * the same thread.
     */
    public static void clearPageOrder(){
        SqlUtil.clearLocalPage();
        OrderByHelper.clear();
    }
}
