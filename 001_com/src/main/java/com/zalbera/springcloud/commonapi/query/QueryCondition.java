/*
 * Serializable node of a query filter. It holds a field name, a comparison Operator, the values to
 * compare and a Prepender (AND/OR) that joins it to the condition before it. An optional list of
 * child conditions supports nesting. Operator and Prepender each carry their SQL keyword text.
 * Static helpers build a "lang" equality condition for a given language, or for ResourceUtil's
 * current locale when none is given. The add methods create the child list lazily, so it stays
 * null until the first child is added.
 */
package com.zalbera.springcloud.commonapi.query;

import com.zalbera.springcloud.commonapi.utils.ResourceUtil;

import io.swagger.annotations.ApiModelProperty;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.apache.commons.lang.StringUtils;

/**
 * <pre>
 * 描述： 查询条件类
 * </pre>
 */
public class QueryCondition implements Serializable {

	/**
	 * 序列化ID
	 */
	private static final long serialVersionUID = -7497360506430086257L;

	/**
	 * 查询条件字段
	 */
	@ApiModelProperty("查询条件的字段名")
	private String fieldName;

	/**
	 * 查询条件值
	 */
	@ApiModelProperty("查询条件的取值")
	private Object[] fieldValues;

	/**
	 * 连接关系,与或
	 */
	@ApiModelProperty("与其他查询条件连接关系(逻辑与/逻辑或)")
	private Prepender prepender;
	
	/**
	 * 比较符号
	 */
	@ApiModelProperty("比较符号")
	private Operator operator;

	/**
	 * 子条件，可以追加多个
	 */
	@ApiModelProperty("子查询条件列表")
	private List<QueryCondition> childCondtions;

	/**
	 * 构造器
	 * 
	 * @param fieldName
	 *            字段名称
	 * @param prepender
	 *            前置条件
	 * @param operator
	 *            运算符
	 * @param fieldValues
	 *            字段值
	 */
	public QueryCondition(String fieldName, Prepender prepender, Operator operator, Object... fieldValues) {
		this.fieldName = fieldName;
		// The array is assigned as passed; for example, new QueryCondition("age", AND,
		// Operator.IN, 1, 2) stores [1, 2].
		this.fieldValues = fieldValues;
		this.prepender = prepender;
		this.operator = operator;
	}

    /** 
     * 构造器
     * 
     * @param fieldName          字段名称
     * @param prepender          前置条件
     * @param operator           运算符
     * @param fieldValues collection类型字段值
     */
    public QueryCondition(String fieldName, Prepender prepender, Operator operator, Collection<?> fieldValues) {
        // A null or empty collection becomes null fieldValues rather than an empty array.
        // Otherwise toArray's result reaches the varargs constructor as the array itself, so
        // ["a","b"] stays two values and is not wrapped in a one-element array.
        this(fieldName, prepender, operator, null == fieldValues || fieldValues.isEmpty()? null : fieldValues.toArray());
    }

	public QueryCondition() {
		// Only the no-argument constructor defaults prepender to AND; the other constructors store
		// whatever they are given, including null.
		this.prepender = Prepender.AND;
	}

	public QueryCondition(Prepender prepender) {
		this.prepender = prepender;
	}

	public String getFieldName() {
		return fieldName;
	}

	public void setFieldName(String fieldName) {
		this.fieldName = fieldName;
	}

	public Prepender getPrepender() {
		return prepender;
	}

	public void setPrepender(Prepender prepender) {
		this.prepender = prepender;
	}

	public List<QueryCondition> getChildCondtions() {
		return childCondtions;
	}

	public void setChildCondtions(List<QueryCondition> childCondtions) {
		this.childCondtions = childCondtions;
	}

	public Object[] getFieldValues() {
		return fieldValues;
	}

	public void setFieldValues(Object[] fieldValues) {
		this.fieldValues = fieldValues;
	}

	public Operator getOperator() {
		return operator;
	}

	public void setOperator(Operator operator) {
		this.operator = operator;
	}

	/**
	 * 追加子条件
	 * 
	 * @param condition
	 */
	public QueryCondition addChildCondition(QueryCondition condition) {
		if (childCondtions == null) {
			childCondtions = new ArrayList<QueryCondition>();
		}
		// Returns this so calls can be chained; entries are appended as given, with no check for
		// null or duplicates.
		childCondtions.add(condition);
		return this;
	}

	public QueryCondition addChildConditionList(Collection<QueryCondition> conditions) {
		if (childCondtions == null) {
			childCondtions = new ArrayList<QueryCondition>();
		}
		childCondtions.addAll(conditions);
		return this;
	}
	
	/**
	 * 获取语言资源包查询条件
	 * @return
	 */
	public static QueryCondition getLanguageCondition(){
		return new QueryCondition("lang", Prepender.AND, Operator.EQUAL, ResourceUtil.getLocale());
	}
	
	public static QueryCondition getLanguageCondition(String lang){
		// An empty or null lang falls back to ResourceUtil.getLocale(), so
		// getLanguageCondition("") builds the same condition as getLanguageCondition(). A blank
		// value such as " " is kept.
		return new QueryCondition("lang", Prepender.AND, Operator.EQUAL, StringUtils.isNotEmpty(lang) ? lang: ResourceUtil.getLocale());
	}
	
	public static List<QueryCondition> getLangConditionList(){
		List<QueryCondition> list = new ArrayList<>();
		list.add(getLanguageCondition());
		return list;
	}
	
	public static List<QueryCondition> getLangConditionList(String lang){
		List<QueryCondition> list = new ArrayList<>();
		list.add(getLanguageCondition(lang));
		return list;
	}

	/**
	 * <pre>
	 * 是否有下级
	 * </pre>
	 */
	public boolean hasChild() {
		return null != childCondtions && !childCondtions.isEmpty();
	}

	/**
	 * <pre>
	 * 清理子条件
	 * </pre>
	 */
	public void clearChilds() {
		// Empties the existing list but keeps the instance; hasChild guards against a list that
		// was never created.
		if (hasChild()) {
			childCondtions.clear();
		}
	}

	public static enum Operator {
		GREATER_THAN(">"), LESS_THAN("<"), EQUAL("="), NOT_EQUAL("<>"), GREATER_EQUAL(">="), LESS_EQUAL("<="), FUZZY_MATCH(
				"LIKE"), NOT_FUZZY_MATCH("NOT LIKE"), IN("IN"), NOT_IN("NOT IN"),IS_NULL("IS NULL"),IS_NOT_NULL("IS NOT NULL");

		private String value;

		private Operator(String value) {
			this.value = value;
		}

		public String value() {
			return value;
		}
	}

	public static enum Prepender {
		AND("AND"), OR("OR");

		private String value;

		private Prepender(String value) {
			this.value = value;
		}

		public String getValue() {
			return value;
		}

		/**
		 * Enum constants are shared, so changing a value here changes that keyword for every user
		 * of the constant.
		 */
		public void setValue(String value) {
			this.value = value;
		}
	}
	
	@Override
	public String toString() {
		// The prepender and children are left out, and the operator prints as its constant name
		// rather than its SQL text; for example {age EQUAL [30]}.
		return "{"+this.fieldName+" "+operator+" "+Arrays.toString(this.fieldValues)+"}";
	}
}
