/*
 * Extends the generic cache contract with Redis-specific access: key type and sort queries, bound
 * and unbound operation views for values, lists, sets and hashes, Spring Cache lookups by name,
 * and list helpers to push, read, size and clear.
 */
package com.zalbera.springcloud.commonapi.cache.redis;

import com.zalbera.springcloud.commonapi.cache.ICacheService;

import java.util.List;

import org.springframework.cache.Cache;
import org.springframework.data.redis.connection.DataType;
import org.springframework.data.redis.core.BoundHashOperations;
import org.springframework.data.redis.core.BoundListOperations;
import org.springframework.data.redis.core.BoundSetOperations;
import org.springframework.data.redis.core.BoundValueOperations;
import org.springframework.data.redis.core.BulkMapper;
import org.springframework.data.redis.core.ListOperations;
import org.springframework.data.redis.core.SetOperations;
import org.springframework.data.redis.core.ValueOperations;
import org.springframework.data.redis.core.query.SortQuery;

public interface IRedisService<K, V> extends ICacheService<K, V>
{
	DataType type(K key);

	List<V> sort(SortQuery<K> query);

	/**
	 * Bound views fix the key once, so repeated calls on it need not pass it again; the opsFor
	 * views take the key on each call.
	 */
	BoundSetOperations<K, V> boundSetOps(K key);

	SetOperations<K, V> opsForSet();

	BoundValueOperations<K, V> boundValueOps(K key);

	ValueOperations<K, V> opsForValue();

	BoundListOperations<K, V> boundListOps(K key);

	ListOperations<K, V> opsForList();

	<HK, HV> BoundHashOperations<K, HK, HV> boundHashOps(K key);

	/**
	 * Stores the sorted result under storeKey instead of returning it, and yields the number of
	 * elements stored.
	 */
	long sort(SortQuery<K> query, K storeKey);

	/**
	 * 排序
	 * 
	 * @param query
	 * @param bulkMapper
	 * @return
	 */
	public <T> List<T> sort(SortQuery<K> query, BulkMapper<T, V> bulkMapper);

	/**
	 * 获取缓存
	 * @param cacheName
	 * @return
	 */
	Cache getCache(String cacheName);

	/**
	 * 从cache中获取值
	 *
	 * @param cache
	 * @param key
	 * @return
	 */
	V getFromCache(Cache cache, K key);

	/**
	 * 放入缓存
	 *
	 * @param cache
	 * @param key
	 * @param value
	 * @return
	 */
	V putToCache(Cache cache, K key, V value);

	/**
	 * 从缓存中移除key
	 *
	 * @param cache
	 * @param key
	 * @return
	 */
	boolean evictFromCache(Cache cache, K key);

	/**
	 * 向list中push值
	 * @param key
	 * @param value
	 */
	void pushToList(K key, V value);
	/*根据Key值获取缓存LIST*/
	List<V> getOpsForList(K key);
	/*根据Key值获取缓存LIST长度*/
	Long getOpsForListSize(K key);
	/*清理指定key的缓存LIST*/
	void delOpsForList(K key);
}
