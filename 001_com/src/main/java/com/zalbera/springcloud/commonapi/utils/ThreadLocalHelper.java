/*
 * Per-thread key-value store: each thread gets its own map, created on its first put, so values
 * set in one thread cannot be seen from another.
 */
package com.zalbera.springcloud.commonapi.utils;

import java.util.HashMap;

public class ThreadLocalHelper {

    private static ThreadLocal<HashMap<String, Object>> threadLocalMap = new ThreadLocal<>();

    public static void put(String key, Object value) {
        HashMap<String, Object> map = threadLocalMap.get();
        if (null == map) {
            map = new HashMap<>();
            threadLocalMap.set(map);
        }
        map.put(key, value);

    }

    public static Object getValue(String key) {
        return null == threadLocalMap.get() ? null : threadLocalMap.get().get(key);
    }

    /**
     * Removes only the key; the map itself stays attached to the thread.
     */
    public static void clearValue(String key) {
        HashMap<String, Object> map = threadLocalMap.get();
        if (null != map) {
            map.remove(key);
        }
    }

}
