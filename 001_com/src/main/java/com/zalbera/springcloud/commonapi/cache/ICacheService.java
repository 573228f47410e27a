package com.zalbera.springcloud.commonapi.cache;

import java.util.Collection;
import java.util.Date;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

/**
 * Generic key/value cache operations. The Redis implementation in this package logs and swallows
 * failures in del, set(key, value), get and keys, so those calls return normally or give null. The
 * other methods let exceptions reach the caller. getValues reads a set-typed entry, while get
 * reads a plain value.
 */
public interface ICacheService<K, V> {
	/**
	 * 删除缓存
	 * 
	 * @param key
	 */
	void del(K key);

	/**
	 * 删除多个
	 * 
	 * @param keys
	 */
	void del(Collection<K> keys);

	/**
	 * 设置
	 * 
	 * @param key
	 * @param value
	 */
	void set(K key, V value);

	/**
	 * 带过期时间的设置
	 * 
	 * @param key
	 * @param value
	 * @param timeout
	 * @param unit
	 */
	void set(K key, V value, long timeout, TimeUnit unit);

	/**
	 * map批量插入
	 * 
	 * @param kvs
	 */
	void set(Map<K, V> kvs);

	/**
	 * 带过期时间的map批量插入
	 * 
	 * @param kvs
	 * @param timeout
	 * @param unit
	 */
	void set(Map<K, V> kvs, long timeout, TimeUnit unit);

	/**
	 * 根据key获取value
	 * 
	 * @param key
	 * @return
	 */
	V get(K key);

	/**
	 * set获取
	 * 
	 * @param key
	 * @return
	 */
	Set<V> getValues(K key);

	/**
	 * 判断缓存中是否存在key
	 * 
	 * @param key
	 * @return
	 */
	boolean exists(K key);

	/**
	 * 测试
	 * 
	 * @return
	 */
	String ping();

	/**
	 * 模糊查找key集合
	 * 
	 * @param pattern
	 * @return
	 */
	Set<K> keys(K pattern);

	/**
	 * 设置过期时间
	 * 
	 * @param key
	 * @param timeout
	 * @param unit
	 * @return
	 */
	boolean expire(K key, long timeout, TimeUnit unit);

	/**
	 * 设置过期时间
	 * 
	 * @param key
	 * @param date
	 * @return
	 */
	boolean expireAt(K key, Date date);

	/**
	 * 取消过期时间
	 * 
	 * @param key
	 * @return
	 */
	boolean persist(K key);

	/**
	 * 追加到值末尾
	 * 
	 * @param key
	 * @param value
	 * @return
	 */
	int append(K key, String value);

	/**
	 * 重命名
	 * 
	 * @param oldKey
	 * @param newKey
	 */
	void rename(K oldKey, K newKey);

	/**
	 * 获取生存时间
	 * 
	 * @param key
	 * @param timeUnit
	 * @return
	 */
	long getExpire(K key, TimeUnit timeUnit);

	/**
	 * 获取生存时间
	 * 
	 * @param key
	 * @return
	 */
	long getExpire(K key);

}
