package com.zalbera.springcloud.commonapi.query;

import com.zalbera.springcloud.commonapi.query.QueryCondition.Operator;
import com.zalbera.springcloud.commonapi.query.QueryCondition.Prepender;

import io.swagger.annotations.ApiModelProperty;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Stack;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;

/**
 * 描述： 查询条件树<br/>
 * <p/>
 * 范例：<br/>
 * <pre>
 * condition0(firstAnd)
 *   -0(firstAnd)
 *   -1(and)
 *   -2(or)
 *   -3(and)
 *   --3-1(or)
 *   --3-2(and)
 *   --3-2(and)
 *   -4(and)
 *   -5(and)
 *   ---- orderBy    (order 0 desc)(order 1 asc)
 *   ---- page       (pageNo 0 numPerPage 10)
 * </pre>
 * 
 * 成为：<br/>
 * select * from Table T where firstAnd and and or and and and and and order by
 * order0 desc order1 asc limit 0,10;
 * <p/>
 * {<br/>
 * "pagination":{<br/>
 * "calTotal":true,<br/>
 * "pageNo":0,<br/>
 * "numPerPage":2<br/>
 * },<br/>
 * "orderMethods": [<br/>
 * {<br/>
 * "field":"name",<br/>
 * "method":"asc"<br/>
 * }<br/>
 * ],<br/>
 * "conditions": [<br/>
 * {<br/>
 * "fieldName":"name",<br/>
 * "fieldValues":"dragon"<br/>
 * }<br/>
 * ]<br/>
 * }<br/>
 *
 */
public class QueryTree implements Serializable {
    /**
     * 序列化ID
     */
    private static final long serialVersionUID = -7992805146439723080L;

    /**
     * 分页设置
     */
    @ApiModelProperty("分页参数")
    private Pagination pagination = new Pagination();

    /**
     * 查询条件
     */
    @ApiModelProperty("查询条件(支持嵌套)")
    private List<QueryCondition> conditions = new ArrayList<QueryCondition>();

    /**
     * 排序设置
     */
    @ApiModelProperty("排序参数")
    private List<OrderMethod> orderMethods;

	/**
	 * Defaults to true unless a caller changes it.
	 */
	@ApiModelProperty("是否单表查询(默认为true)")
	private boolean singleTable = true;
	
	/**
     * <pre>
     * 查询结果转换类
     * </pre>
     */
    private Class<? extends Serializable> clazz;
    
    /**
     * 指定返回字段
     */
    @ApiModelProperty("指定返回字段")
    private String[] fields;
    
    /**
     * <pre>
     * 增加分页条件
     * </pre>
     */
    public QueryTree page(int pageNo, int numPerPage, boolean calTotal) {
        // setPagination can leave this null, so a new Pagination is created before use.
        if (null == pagination) {
            pagination = new Pagination();
        }
        pagination.setPageNo(pageNo);
        pagination.setNumPerPage(numPerPage);
        pagination.setCalTotal(calTotal);
        return this;
    }

    /**
     * <pre>
     * 增加分页条件
     * </pre>
     *
     * @param pageNo     分页号
     * @param numPerPage 每页数量
     */
    public QueryTree page(int pageNo, int numPerPage) {
        // This form always asks for the total count.
        return page(pageNo, numPerPage, true);
    }

    /**
     * <pre>
     * 增加查询条件
     * </pre>
     */
    public List<QueryCondition> addCondition(QueryCondition condition) {
        // Appends as given, leaving the prepender untouched. It returns the list, not the tree, so
        // it does not chain like where, and, or.
        conditions.add(condition);
        return conditions;
    }

    /**
     * <pre>
     * 名称        字段名称
     * 参数描述：    @param fieldName 使用场景：加强版getQueryCondition()，
     * 可根据符号和值来取一致的查询条件，主要用于查询条件只有一组但运算符不同，
     * 比如 FUZZY_MATCH的时候，判断 != NOT_FUZZY_MATCH 但值完全一致的时候
     * </pre>
     */
    public QueryCondition getQueryCondition(String fieldName, Operator op, Object... values) {
        // Searches top-level conditions only, never children, and returns the first match.
        if (null == conditions || null == fieldName) {
            return null;
        }
        for (QueryCondition condition : conditions) {
            if (fieldName.equals(condition.getFieldName())
                    && (null == op || op == condition.getOperator())) { // 操作符相同
                boolean match = true;
                // With no values given, name and operator alone decide the match.
                if (null != values && values.length > 0) {  // 需比较值
                    match = false;
                    if (null != condition.getFieldValues() && condition.getFieldValues().length == values.length) { // 值数组长度相同
                        match = true;
                        for (int i = 0; i < values.length; i++) {
                            Object o1 = values[i];
                            Object o2 = condition.getFieldValues()[i];
                            // A null entry in values matches any stored value, but the lengths
                            // must be equal. For example, ("a", null) matches ["a", "b"] but not
                            // ["a"].
                            if (null != o1 && !o1.equals(o2)) { // 值不相同的一关，不匹配
                                match = false;
                            }
                        }
                    }
                }
                if (match) {
                    return condition;
                }
            }
        }
        return null;
    }

    /**
     * <pre>
     * 名称        按字段名查找查询条件
     * 参数描述：    @param fieldName 字段名
     * 参数描述：    @return 查询条件
     * </pre>
     */
    public QueryCondition getQueryCondition(String fieldName) {
        // null binds to op and values is empty, so this returns the first condition with this
        // name, whatever its operator and values.
        return getQueryCondition(fieldName, null);
    }

    /**
     * <pre>
     * 名称        第一个条件
     * 参数描述：    @param fieldName
     * 参数描述：    @param operator
     * 参数描述：    @param fieldValues
     * 参数描述：    @return
     * </pre>
     */
    public QueryTree where(String fieldName, Operator operator, Object... fieldValues) {
        // The null prepender makes condition() start a new list, so where drops every earlier
        // condition and must come first.
        return condition(new QueryCondition(fieldName, null, operator, fieldValues));
    }

    /**
     * <pre>
     * 第一个
     * 参数描述：    @param condition
     * 参数描述：    @return
     * </pre>
     */
    public QueryTree where(QueryCondition condition) {
        // Changes the prepender of the condition passed in.
        condition.setPrepender(null);
        return condition(condition);
    }

    /**
     * <pre>
     * 名称        and
     * 参数描述：    @param fieldName
     * 参数描述：    @param operator
     * 参数描述：    @param fieldValues
     * 参数描述：    @return
     * </pre>
     */
    public QueryTree and(String fieldName, Operator operator, Object... fieldValues) {
        return condition(new QueryCondition(fieldName, Prepender.AND, operator, fieldValues));
    }
    
    /**
     * An empty collection becomes null values, not an empty IN list.
     */
    public QueryTree and_in(String fieldName, Collection<?> fieldValues) {
        return condition(new QueryCondition(fieldName, Prepender.AND, Operator.IN, fieldValues));
    }
    public QueryTree and_in(String fieldName, Object[] fieldValues) {
        return condition(new QueryCondition(fieldName, Prepender.AND, Operator.IN, fieldValues));
    }
    public QueryTree and_notIn(String fieldName, Collection<?> fieldValues) {
        return condition(new QueryCondition(fieldName, Prepender.AND, Operator.NOT_IN, fieldValues));
    }
    public QueryTree and_notIn(String fieldName, Object[] fieldValues) {
        return condition(new QueryCondition(fieldName, Prepender.AND, Operator.NOT_IN, fieldValues));
    }

    /**
     * <pre>
     * 名称        追加
     * 参数描述：    @param condition
     * 参数描述：    @return
     * </pre>
     */
    public QueryTree and(QueryCondition condition) {
        // Overwrites the caller's prepender on the given object.
        condition.setPrepender(Prepender.AND);
        return condition(condition);
    }

    /**
     * <pre>
     * 名称        追加关系
     * 参数描述：    @param fieldName
     * 参数描述：    @param operator
     * 参数描述：    @param fieldValues
     * 参数描述：    @return
     * </pre>
     */
    public QueryTree or(String fieldName, Operator operator, Object... fieldValues) {
        return condition(new QueryCondition(fieldName, Prepender.OR, operator, fieldValues));
    }

    /**
     * <pre>
     * 名称        追加
     * 参数描述：    @param condition
     * 参数描述：    @return
     * </pre>
     */
    public QueryTree or(QueryCondition condition) {
        // Overwrites the caller's prepender on the given object.
        condition.setPrepender(Prepender.OR);
        return condition(condition);
    }

    /**
     * <pre>
     * 名称        核心实现
     * 参数描述：    @param condition
     * 参数描述：    @return
     * </pre>
     */
    private QueryTree condition(QueryCondition condition) {
        // A null prepender, as set by where, replaces the whole list. Later and/or calls append to
        // it.
        if (null == condition.getPrepender() || null == conditions) {
            conditions = new ArrayList<QueryCondition>();
        }
        conditions.add(condition);
        return this;
    }


    /**
     * <pre>
     * 名称        排序字段
     * 参数描述：    @param field 字段
     * 参数描述：    @param method 排序方式
     * 参数描述：    @return
     * </pre>
     */
    public QueryTree orderBy(String field, OrderMethod.Method method) {
        return orderBy(new OrderMethod(field, method));
    }

    public QueryTree orderBy(OrderMethod orderMethod) {
        // Sort keys apply in the order they were added.
        if (null == orderMethods) {
            orderMethods = new ArrayList<OrderMethod>();
        }
        orderMethods.add(orderMethod);
        return this;
    }

    /**
     * <pre>
     * 功能描述：    获取
     * 使用示例：    this.pagination

     * 参数描述：    @return pagination
     * </pre>
     */
    public Pagination getPagination() {
        return pagination;
    }

    /**
     * <pre>
     * 功能描述：    设置
     * 使用示例：
     * this.pagination=pagination;
     * 参数描述：    @param pagination
     * </pre>
     */
    public void setPagination(Pagination pagination) {
        this.pagination = pagination;
    }

    /**
     * <pre>
     * 功能描述：    获取
     * 使用示例：    this.conditions

     * 参数描述：    @return conditions
     * </pre>
     */
    public List<QueryCondition> getConditions() {
        return conditions;
    }

    /**
     * <pre>
     * 功能描述：    设置
     * 使用示例：
     * this.conditions=conditions;
     * 参数描述：    @param conditions
     * </pre>
     */
    public void setConditions(List<QueryCondition> conditions) {
        this.conditions = conditions;
    }

    /**
     * <pre>
     * 功能描述：    获取
     * 使用示例：    this.orderMethods

     * 参数描述：    @return orderMethods
     * </pre>
     */
    public List<OrderMethod> getOrderMethods() {
        return orderMethods;
    }

    /**
     * <pre>
     * 功能描述：    设置
     * 使用示例：
     * this.orderMethods=orderMethods;
     * 参数描述：    @param orderMethods
     * </pre>
     */
    public void setOrderMethods(List<OrderMethod> orderMethods) {
        this.orderMethods = orderMethods;
    }

	public boolean isSingleTable() {
		return singleTable;
	}

	public void setSingleTable(boolean singleTable) {
		this.singleTable = singleTable;
	}

	/**
     * <pre>
     * 功能描述：    获取 结果集转换类
     * 使用示例：    this.clazz
     * 参数描述：    @return clazz
     * </pre>
     */
    public Class<? extends Serializable> getClazz() {
        return clazz;
    }

    /**
     * <pre>
     * 功能描述：    设置 结果集转换类
     * 使用示例：
     * this.clazz=clazz;
     * 参数描述：    @param clazz
     * </pre>
     */
    public QueryTree setClazz(Class<? extends Serializable> clazz) {
        this.clazz = clazz;
        return this;
    }

    public String[] getFields() {
        return fields;
    }

    public void setFields(String[] fields) {
        this.fields = fields;
    }

	@Override
	public String toString() {
		return "QueryTree [pagination=" + pagination + ", conditions=" + conditions + ", orderMethods=" + orderMethods
				+ ", singleTable=" + singleTable + ", clazz=" + clazz + ", fields=" + Arrays.toString(fields) + "]";
	}
	
	/**
	 * <pre>
	 * 名称        得到条件
	 * 参数描述：    将查询条件(含子条件)展开为多组条件，
	 * 组内各条件为AND关系，组与组之间为OR关系；
	 * 没有条件时返回null
	 * </pre>
	 * 
	 * @param queryTree
	 * @return
	 */
	public static List<List<QueryCondition>> getOrList(QueryTree queryTree) {
		// Returns null, not an empty list, when there is nothing to expand.
		if(null == queryTree || CollectionUtils.isEmpty(queryTree.getConditions())){
			return null;
		}
		// The steps are: infix tokens, then postfix with AND binding tighter than OR, then an OR
		// of AND groups. For example, a AND (b OR c) gives [[a,b],[a,c]].
		List<Object> objList = new ArrayList<>();
		toInOrderList(objList, queryTree.getConditions());
		objList = getPostOrderList(objList);
		return calculate(objList);
	}
	/**
	 * <pre>
	 * 名称        到中序序列
	 * 参数描述：    @param objList 输出的中序序列
	 * 参数描述：    @param conditions 查询条件
	 * </pre>
	 */
	private static void toInOrderList(List<Object> objList, List<QueryCondition> conditions) {
		for(int i = 0; i < conditions.size(); i++) {
			QueryCondition c = conditions.get(i);
			// The first prepender at each level is skipped, so a null or AND on a leading
			// condition has no effect.
			if(i>0){
				objList.add(c.getPrepender());
			}
			// A condition with a blank field name adds only its children, in parentheses, so it
			// acts as a pure grouping node.
			if(StringUtils.isNotBlank(c.getFieldName())) {
				objList.add(c);
			}
			// Each condition must supply a field name or children, so every prepender added here
			// sits between two operands.
			if(CollectionUtils.isNotEmpty(c.getChildCondtions())){
				if(StringUtils.isNotBlank(c.getFieldName())){
					// A named condition is ANDed with its own group. For example, x with children
					// y OR z gives x AND (y OR z).
					objList.add(Prepender.AND);//如果本条件有字段名，且有子条件，则与它的子都是And方式的连接
				}
				objList.add("(");
				toInOrderList(objList, c.getChildCondtions());
				objList.add(")");
			}
		}
	}
	
	/**
	 * <pre>
	 * 名称        采用堆栈转换为后序序列
	 * 参数描述：    @param inOrderList
	 * 参数描述：    @return
	 * </pre>
	 */
	private static List<Object> getPostOrderList(List<Object> inOrderList) {
		List<Object> result = new ArrayList<>();
		Stack<Object> stack = new Stack<>();
		for(int i=0;i<inOrderList.size();i++){
			// Operands go straight to the output, and parentheses and prependers go through the
			// stack.
			if(inOrderList.get(i) instanceof QueryCondition){
				result.add(inOrderList.get(i));
			} else if("(".equals(inOrderList.get(i))){
				stack.push(inOrderList.get(i));
			} else if(")".equals(inOrderList.get(i))){
				// Moves operators out until the matching "(", which is then discarded and not
				// emitted.
				while(!stack.peek().equals("(")){
					result.add(stack.pop());
				}
				stack.pop();
			} else{
				// Pops only when an AND on the stack meets an incoming OR, so AND runs first.
				// Equal operators stay stacked, which is harmless because AND and OR are
				// associative.
				while( !stack.isEmpty() && compare(stack.peek(),inOrderList.get(i))){
					result.add(stack.pop());
				}
				stack.push(inOrderList.get(i));
			}
		}
		// Remaining operators are emitted from the top of the stack down.
		while(!stack.isEmpty()){
			result.add(stack.pop());
		}
		return result;
	}
	
	/**
	 * <pre>
	 * 名称        计算后序
	 * 参数描述：    @param postOrderList
	 * 参数描述：    @return
	 * </pre>
	 */
	private static List<List<QueryCondition>> calculate(List<Object> postOrderList) {
		// Each stack entry is a list of AND groups joined by OR.
		Stack<List<List<QueryCondition>>> stack = new Stack<>();
		for(Object o : postOrderList){
			if(o instanceof QueryCondition){
				List<QueryCondition> list = new ArrayList<>();
				list.add((QueryCondition) o);
				List<List<QueryCondition>> orList = new ArrayList<>();
				orList.add(list);
				stack.push(orList);
			} else {
				// The right operand is popped first.
				List<List<QueryCondition>> back = stack.pop();
				List<List<QueryCondition>> front = stack.pop();
				List<List<QueryCondition>> list = new ArrayList<>(); 
				// AND takes the cross product of groups. For example, {[a],[b]} AND {[c]} gives
				// {[a,c],[b,c]}. Sizes multiply, so 3 groups AND 4 groups give 12.
				if(QueryCondition.Prepender.AND == o){
					for(List<QueryCondition> f : front){
						for(List<QueryCondition> b : back){
							// A new list per pair keeps the groups independent, though the same
							// QueryCondition objects appear in several groups.
							List<QueryCondition> l = new ArrayList<>();
							l.addAll(f);
							l.addAll(b);
							list.add(l);
						}
					}
				} else {
					// OR concatenates the groups. For example, {[a]} OR {[b,c]} gives {[a],[b,c]}.
					list.addAll(front);
					list.addAll(back);
				}
				stack.push(list);
			}
		}
		// For well-formed input, one entry remains here, and it is the whole expression.
		return stack.pop();
	}
	
	/**
	 * true peek前,cur后
	 * @param peek
	 * @param cur
	 * @return
	 */
	private static boolean compare(Object peek,Object cur){ 
		// Gives AND higher precedence than OR. "(" on the stack compares false, so popping stops
		// there.
		if(peek == QueryCondition.Prepender.AND && cur == QueryCondition.Prepender.OR){
			return true;
		}else{
			return false;
		}
	}
}
