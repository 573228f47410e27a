/*
 * Turns query values into SQL literal text: quoted strings, LIKE patterns, to_date and
 * to_timestamp calls, and IN lists in brackets, each escaping a single quote by doubling it.
 * transformConditionValue applies these in place to a list of QueryCondition objects, choosing the
 * form from each condition's operator. isConvertedDateValue detects values already shaped by
 * getToDateStr or getToTimestampStr and leaves them alone, so they are not wrapped in quotes a
 * second time.
 */
package com.zalbera.springcloud.commonapi.utils;

import com.zalbera.springcloud.commonapi.query.QueryCondition;

import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.apache.commons.collections.CollectionUtils;

/**
 * 将查询值转换为sql字符串格式的工具类
 **/

public class SqlInjectionUtil {

    /**
     * 单引号：''或'
     * Like语句：'%%'
     * Oracle to_date： 转日期：to_date ('2017-07-31','YYYY-MM-DD')
     * Oracle to_timestamp： 转时间:To_Timestamp('2017-10-21 07:54:42','yyyy-MM-dd hh24:mi:ss')
     * In语句：('1','2')
     */
    private static final String SINGLEQUOTE = "'";
    private static final String LIKE_PRE = "'%";
    private static final String LIKE_SUF = "%'";
    private static final String TO_DATE = "to_date('";
    private static final String TO_TIMESTAMP = "to_timestamp('";
    private static final String SEPARATOR = "','";
    private static final String BEGIN_BRACKETS = "('";
    private static final String END_BRACKETS = "')";
    /**
     * Database-side format mask; getToTimestampStr(Date) formats with the matching Java pattern
     * "yyyy-MM-dd HH:mm:ss".
     */
    private static final String TIMESTAMP_FORMAT = "yyyy-MM-dd HH24:mi:ss";


    /**
     * 把普通字符串转换为等于sql sting value: '****'
     *
     * @param value
     * @return
     */
    public static String getEqualStr(String value) {
        // Example: O'Brien becomes 'O''Brien'.
        return SqlInjectionUtil.SINGLEQUOTE + escapeQuote(value) + SqlInjectionUtil.SINGLEQUOTE;
    }

    /**
     * 普通字符串转换为Like sql string value： '%****%'
     *
     * @param value
     * @return
     */
    public static String getLikeStr(String value) {
        // Only quotes are escaped, so % and _ inside the value keep their LIKE wildcard meaning:
        // a_b becomes '%a_b%'.
        return SqlInjectionUtil.LIKE_PRE + escapeQuote(value) + SqlInjectionUtil.LIKE_SUF;
    }

    /**
     * 以类似to_date('2017-07-31','yyyy-MM-dd')的形式返回日期
     * @param dateStr
     * @return
     */
    public static String getToDateStr(String dateStr) {
        // Example: abc becomes to_date('abc','yyyy-MM-dd'); the text is not checked to be a date.
        return new StringBuilder().append(TO_DATE).append(escapeQuote(dateStr)).append(SEPARATOR)
                .append("yyyy-MM-dd").append(END_BRACKETS).toString();
    }

    /**
     * 以类似to_date('2017-07-31','yyyy-MM-dd')的形式返回日期
     * @param date
     * @return
     */
    public static String getToDateStr(Date date) {
        // Only the date part of the Date is kept.
        String dateStr = DateUtil.format(date, "yyyy-MM-dd");
        return getToDateStr(dateStr);
    }

    /**
     * 以类似to_timestamp('2017-10-21 07:54:42','yyyy-MM-dd HH24:mi:ss')的形式返回时间
     * @param timestampStr
     * @return
     */
    public static String getToTimestampStr(String timestampStr) {
        return new StringBuilder().append(TO_TIMESTAMP).append(escapeQuote(timestampStr)).append(SEPARATOR)
                .append(TIMESTAMP_FORMAT).append(END_BRACKETS).toString();
    }

    /**
     * 以类似to_timestamp('2017-10-21 07:54:42','yyyy-MM-dd HH24:mi:ss')的形式返回时间
     * @param date
     * @return
     */
    public static String getToTimestampStr(Date date) {
        String dateStr = DateUtil.format(date, "yyyy-MM-dd HH:mm:ss");
        return getToTimestampStr(dateStr);
    }

    /**
     * 将集合转换为类似sql_in string 的格式: ('1','2','3','4')
     *
     * @param list
     * @return
     */
    public static String objectList2Str(List<Object> list) {
        String result = null;
        // A null or empty list returns null rather than an empty list literal.
        if (CollectionUtils.isNotEmpty(list)) {
            StringBuilder sb = new StringBuilder();
            sb.append(SqlInjectionUtil.BEGIN_BRACKETS);
            for (Object item : list) {
                sb.append(escapeQuote(item)).append(SqlInjectionUtil.SEPARATOR);
            }
            result = sb.toString();
            // Removes the three-character "','" left after the last item. Example: items 1 and 2
            // build ('1','2',' which becomes ('1','2 and then ('1','2').
            result = result.substring(0, result.length() - 3);
            result += SqlInjectionUtil.END_BRACKETS;
        }
        return result;
    }

    /**
     * 将集合转换为类似sql_in string 的格式: ('1','2','3','4')
     *
     * @param list
     * @return
     */
    public static String stringList2Str(List<String> list) {
        String result = null;
        if (CollectionUtils.isNotEmpty(list)) {
            StringBuilder sb = new StringBuilder();
            sb.append(SqlInjectionUtil.BEGIN_BRACKETS);
            // Same steps and output as objectList2Str, for a list of strings.
            for (Object item : list) {
                sb.append(escapeQuote(item)).append(SqlInjectionUtil.SEPARATOR);
            }
            result = sb.toString();
            result = result.substring(0, result.length() - 3);
            result += SqlInjectionUtil.END_BRACKETS;
        }
        return result;
    }

    /**
     * 根据查询条件不同，把查询值固定为类似sql_String 的格式：'*****',且防止重复设值
     *
     * @param searchConditionList
     */
    public static void transformConditionValue(List<QueryCondition> searchConditionList) {
        if (CollectionUtils.isNotEmpty(searchConditionList)) {

            String value;
            QueryCondition.Operator operator;

            for (QueryCondition condition : searchConditionList) {
                if (null != condition.getFieldValues() && condition.getFieldValues().length > 0) {
                    // Only a String first value is processed; numbers, dates and other objects
                    // leave the condition unchanged.
                    value = condition.getFieldValues()[0] instanceof String ? (String) condition.getFieldValues()[0] : null;
                    operator = condition.getOperator();

                    //值为字符串且尚未转换为to_date/to_timestamp形式时才处理
                    if (value instanceof String && !isConvertedDateValue(value)) {
                        //操作符为等于或不等于时,自动在值两端加上单引号
                        if(QueryCondition.Operator.EQUAL.equals(operator) || QueryCondition.Operator.NOT_EQUAL.equals(operator)){
                            // Only the first value is rewritten; any further values keep their raw
                            // form.
                            condition.getFieldValues()[0] = SqlInjectionUtil.getEqualStr(value);
                        }
                        //操作符为模糊或非模糊时,自动在值两端加上单引号及%%
                        else if(QueryCondition.Operator.FUZZY_MATCH.equals(operator) || QueryCondition.Operator.NOT_FUZZY_MATCH.equals(operator)){
                            condition.getFieldValues()[0] = SqlInjectionUtil.getLikeStr(value);
                        }
                        //操作符为IN或NOT IN时,自动在值两端加上括号及单引号
                        else if(QueryCondition.Operator.IN.equals(operator) || QueryCondition.Operator.NOT_IN.equals(operator)){
                            // The whole value array collapses into one element holding the IN
                            // list. Example: values "1" and "2" become the single value ('1','2').
                            value = SqlInjectionUtil.objectList2Str(Arrays.asList(condition.getFieldValues()));
                            Object[] fieldValues = new Object[]{value};
                            condition.setFieldValues(fieldValues);
                        }
                    }
                }
            }

        }
    }

    /**
     * 转义值中的单引号
     */
    private static String escapeQuote(Object value) {
        // Doubles each single quote, the standard SQL string escape; null stays null.
        return null == value ? null : value.toString().replace(SINGLEQUOTE, "''");
    }

    /**
     * 判断值是否为getToDateStr/getToTimestampStr生成的形式
     */
    private static boolean isConvertedDateValue(String value) {
        // Example: to_date('abc','yyyy-MM-dd') is recognised, while a plain string is not.
        return isWrappedValue(value, TO_DATE, SEPARATOR + "yyyy-MM-dd" + END_BRACKETS)
                || isWrappedValue(value, TO_TIMESTAMP, SEPARATOR + TIMESTAMP_FORMAT + END_BRACKETS);
    }

    private static boolean isWrappedValue(String value, String prefix, String suffix) {
        // Checking the length first keeps the substring bounds valid when a short value starts
        // with the prefix and ends with the suffix.
        if (value.length() < prefix.length() + suffix.length()
                || !value.startsWith(prefix) || !value.endsWith(suffix)) {
            return false;
        }
        String inner = value.substring(prefix.length(), value.length() - suffix.length());
        // The inner text counts as converted only if every quote in it is doubled, so text whose
        // quotes would end the literal early is treated as a plain string and quoted again.
        return !inner.replace("''", "").contains(SINGLEQUOTE);
    }

}
