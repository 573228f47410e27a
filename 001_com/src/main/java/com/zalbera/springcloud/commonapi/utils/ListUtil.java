/*
 * List helpers: removal and trimming in place, 1-based paging through views, binary-search
 * membership tests, and grouping by a key the caller supplies.
 */
package com.zalbera.springcloud.commonapi.utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * List集合的常用方法工具类
 *
 */
public class ListUtil {

    /**
     * Removes the first element equal to delObj. Then, when maxSize is positive, it drops elements
     * from the end until the size is at most maxSize, and returns whether anything changed.
     * Example: five elements, delObj absent and maxSize 3 removes the last two and returns true.
     */
    public static <T> boolean rezise(List<T> list, T delObj, int maxSize) {

        if (ValidatorUtil.isEmpty(list)) {
            return false;
        }

        boolean removed = list.remove(delObj);
        boolean trimmed = false;
        if (maxSize > 0) {

            int size = 0;
            while ((size = list.size()) > maxSize) {
                list.remove(size - 1);
                trimmed = true;
            }
        }

        return removed || trimmed;
    }

    /**
     * 功能描述: <br>
     * 列表分页功能
     *
     * @param list
     * @param start
     * @param count
     * @return
     */
    public static <T> List<T> subList(List<T> list, int start, int count) {
        // start is 1-based; a start or count below 1, or a null list, returns the list itself
        // unpaged. Example: size 10, start 9, count 5 gives indexes 8 to 10, two elements; a start
        // past the end gives an empty view.
        if (start < 1 || count < 1 || list == null) {
            return list;
        }

        int beginIndex = Math.min(list.size(), start - 1);
        int endIndex = Math.min(list.size(), beginIndex + count);

        return list.subList(beginIndex, endIndex);
    }

    /**
     * The list must be sorted by the same comparator; an absent element gives a negative index.
     */
    public static <T> int getIndex(T t, List<T> list, Comparator<T> c) {
        return Collections.binarySearch(list, t, c);
    }

    public static <T> boolean isIn(T t, List<T> list, Comparator<T> c) {
        return Collections.binarySearch(list, t, c) >= 0 ? true : false;
    }

    public static <T> boolean isNotIn(T t, List<T> list, Comparator<T> c) {
        return Collections.binarySearch(list, t, c) < 0 ? true : false;
    }

    public interface KeyGeneratorCallBack<T> {
        public String getKey(T t);
    }

    /**
     * 将list 按照分类设置到map
     *
     * @param list
     * @param callBack
     * @return
     */
    public static <T> Map<String, List<T>> list2Map(List<T> list, KeyGeneratorCallBack<T> callBack) {
        // Never returns null; null elements are skipped and each group keeps the list's order.
        Map<String, List<T>> map = new HashMap<String, List<T>>();
        if (null != list && !list.isEmpty() && null != callBack) {
            String key = null;
            for (T t : list) {
                if (null != t) {
                    key = callBack.getKey(t);
                    List<T> subList = map.get(key);
                    if (null == subList) {
                        subList = new ArrayList<T>();
                        map.put(key, subList);
                    }
                    subList.add(t);
                }
            }
        }
        return map;
    }

}
