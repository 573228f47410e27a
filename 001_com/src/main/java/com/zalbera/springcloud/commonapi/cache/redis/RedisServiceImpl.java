/*
 * Implements the cache and Redis contracts by passing almost every call to one RedisTemplate, and
 * the Spring Cache helpers to one CacheManager; both are injected optionally. Delete, plain set,
 * get and key search catch any exception, log it and return nothing or null, so callers cannot
 * tell a failure from a miss. The other operations let exceptions propagate. The map-based setters
 * loop over the single-key setters, making one Redis call per entry.
 */
package com.zalbera.springcloud.commonapi.cache.redis;

import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.cache.Cache;
import org.springframework.cache.CacheManager;
import org.springframework.dao.DataAccessException;
import org.springframework.data.redis.connection.DataType;
import org.springframework.data.redis.connection.RedisConnection;
import org.springframework.data.redis.core.BoundHashOperations;
import org.springframework.data.redis.core.BoundListOperations;
import org.springframework.data.redis.core.BoundSetOperations;
import org.springframework.data.redis.core.BoundValueOperations;
import org.springframework.data.redis.core.BulkMapper;
import org.springframework.data.redis.core.ListOperations;
import org.springframework.data.redis.core.RedisCallback;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.data.redis.core.SetOperations;
import org.springframework.data.redis.core.ValueOperations;
import org.springframework.data.redis.core.query.SortQuery;
import org.springframework.stereotype.Service;

@Service
public class RedisServiceImpl<K, V> implements IRedisService<K, V>
{

    /**
     * 本地logger
     */
    private static Logger logger = Logger.getLogger(RedisServiceImpl.class);

    /**
     * Optional injection lets the service exist without any Redis configuration; a call that then
     * uses the missing bean throws NullPointerException, or logs it in the methods that catch
     * exceptions.
     */
    @Autowired(required = false)
    private RedisTemplate<K, V> redisTemplate;

    @Autowired(required = false)
    private CacheManager cacheManager;

    @Override
    public void del(K key)
    {
        try
        {
            redisTemplate.delete(key);
        }
        catch (Exception e)
        {
            logger.error("error occur when delete key from redis! [key=" + key + "]", e);
        }
    }

    @Override
    public void del(Collection<K> keys)
    {
        try
        {
            redisTemplate.delete(keys);
        }
        catch (Exception e)
        {
            logger.error("error occur when delete keys from redis! [keys=" + keys + "]", e);
        }
    }

    @Override
    public void set(K key, V value)
    {
        try
        {
            // Failures are logged with the key but not the value, and then swallowed.
            redisTemplate.boundValueOps(key).set(value);
        }
        catch (Exception e)
        {
            logger.error("error occur when set value to redis! [key=" + key + "]", e);
        }
    }

    @Override
    public void set(K key, V value, long timeout, TimeUnit unit)
    {

        // Unlike the untimed set, this lets errors reach the caller.
        redisTemplate.boundValueOps(key).set(value, timeout, unit);

    }

    @Override
    public void set(Map<K, V> kvs)
    {
        // Each entry goes through set(k, v), so a failing entry is logged and the loop carries on
        // with the remaining entries.
        kvs.forEach((k, v) -> {
            this.set(k, v);
        });

    }

    @Override
    public void set(Map<K, V> kvs, long timeout, TimeUnit unit)
    {
        // Here an exception stops the loop: earlier entries stay written with their timeout, and
        // later ones are skipped.
        kvs.forEach((k, v) -> {
            this.set(k, v, timeout, unit);
        });
    }

    @Override
    public V get(K key)
    {
        try
        {
            return redisTemplate.boundValueOps(key).get();
        }
        catch (Exception e)
        {
            logger.error("error occur when get value from redis! [key=" + key + "]", e);
            // A null result covers both a missing key and a failed read.
            return null;
        }
    }

    @Override
    public Set<V> getValues(K key)
    {
        // Reads the Redis set stored at key, not a string value as get does.
        return redisTemplate.boundSetOps(key).members();
    }

    @Override
    public boolean exists(K key)
    {
        return redisTemplate.hasKey(key);
    }

    @Override
    public String ping()
    {
        // Runs PING on a raw connection taken from the template's factory; a reachable server
        // answers "PONG".
        return redisTemplate.execute(new RedisCallback<String>()
        {

            @Override
            public String doInRedis(RedisConnection connection) throws DataAccessException
            {
                return connection.ping();
            }
        });
    }

    @Override
    public DataType type(K key)
    {
        return redisTemplate.type(key);
    }

    @Override
    public Set<K> keys(K pattern)
    {
        try
        {
            // The pattern uses Redis glob syntax, e.g. "user:*"; this method returns null only
            // when the lookup fails.
            return redisTemplate.keys(pattern);
        }
        catch (Exception e)
        {
            logger.error("error occur when find keys from redis! [pattern=" + pattern + "]", e);
            return null;
        }
    }

    @Override
    public boolean expire(K key, long timeout, TimeUnit unit)
    {
        // Returns whether the timeout was applied; Redis reports false when the key does not
        // exist.
        return redisTemplate.expire(key, timeout, unit);
    }

    @Override
    public boolean expireAt(K key, Date date)
    {
        return redisTemplate.expireAt(key, date);
    }

    @Override
    public List<V> sort(SortQuery<K> query)
    {
        return redisTemplate.sort(query);
    }

    @Override
    public boolean persist(K key)
    {
        // Removes the timeout, so the key lives until it is deleted.
        return redisTemplate.persist(key);
    }

    @Override
    public int append(K key, String value)
    {
        // Returns the length of the string after appending.
        return redisTemplate.boundValueOps(key).append(value);

    }

    @Override
    public BoundSetOperations<K, V> boundSetOps(K key)
    {
        return redisTemplate.boundSetOps(key);
    }

    @Override
    public BoundValueOperations<K, V> boundValueOps(K key)
    {

        return redisTemplate.boundValueOps(key);
    }

    @Override
    public BoundListOperations<K, V> boundListOps(K key)
    {

        return redisTemplate.boundListOps(key);
    }

    @Override
    public <HK, HV> BoundHashOperations<K, HK, HV> boundHashOps(K key)
    {

        return redisTemplate.boundHashOps(key);
    }

    @Override
    public long sort(SortQuery<K> query, K storeKey)
    {

        return redisTemplate.sort(query, storeKey);
    }

    @Override
    public void rename(K oldKey, K newKey)
    {

        redisTemplate.rename(oldKey, newKey);
    }

    @Override
    public long getExpire(K key, TimeUnit timeUnit)
    {

        return redisTemplate.getExpire(key, timeUnit);
    }

    @Override
    public long getExpire(K key)
    {

        return redisTemplate.getExpire(key);
    }

    /**
     * 排序
     * 
     * @param query
     * @param bulkMapper
     * @return
     */
    @Override
    public <T> List<T> sort(SortQuery<K> query, BulkMapper<T, V> bulkMapper)
    {
        return redisTemplate.sort(query, bulkMapper);
    }

    @Override
    public SetOperations<K, V> opsForSet()
    {
        return redisTemplate.opsForSet();
    }

    @Override
    public ValueOperations<K, V> opsForValue()
    {
        return redisTemplate.opsForValue();
    }

    @Override
    public ListOperations<K, V> opsForList()
    {
        return redisTemplate.opsForList();
    }

    @Override
    public Cache getCache(String name)
    {
        return this.cacheManager.getCache(name);
    }

    @Override
    public V getFromCache(Cache cache, K key)
    {
        Cache.ValueWrapper valueWrapper = cache.get(key);
        // A null wrapper means a miss; the unwrapped value is cast unchecked to V, so a stored
        // value of another type fails only where the caller uses it.
        return valueWrapper == null ? null : (V)valueWrapper.get();
    }

    @Override
    public V putToCache(Cache cache, K key, V value)
    {
        // Null values are skipped, so this call never writes a null entry; the method returns null
        // in that case and the stored value otherwise.
        if (value == null)
        {
            logger.debug("Ignore put to cache[" + cache.getName() + "], key = " + key+", because value is null");
            return null;
        }
        cache.put(key, value);
        logger.debug("Put ["+key+" = "+value+"] to cache["+cache+"]");
        return value;
    }

    @Override
    public boolean evictFromCache(Cache cache, K key)
    {
        if (key == null)
        {
            logger.debug("Ignore evict from cache[" + cache.getName() + "], because key is null");
            return false;
        }
        // Returns true once evict has been called, whether or not the key was present.
        cache.evict(key);
        logger.debug("Evict key["+key+"] from cache["+cache+"]");
        return true;
    }

    @Override
    public void pushToList(K key, V value)
    {

        // Appends to the tail, so getOpsForList returns the values in the order they were pushed.
        redisTemplate.opsForList().rightPush(key, value);

    }


    @Override
    public List<V> getOpsForList(K key)
    {

        // Indices 0 to -1 cover the whole list; a missing key gives an empty list.
        return redisTemplate.opsForList().range(key, 0, -1);

    }


    @Override
    public Long getOpsForListSize(K key)
    {

        return redisTemplate.opsForList().size(key);

    }

    /**
     * Example: for a list of 3 items this becomes trim(key, 3, -1); index 3 lies past the last
     * element, so the kept range is empty and Redis drops the key.
     */
    @Override
    public void delOpsForList(K key)
    {

        // 起始下标取列表长度，裁剪后列表被清空
        redisTemplate.opsForList().trim(key, redisTemplate.opsForList().size(key), -1);

    }
}
