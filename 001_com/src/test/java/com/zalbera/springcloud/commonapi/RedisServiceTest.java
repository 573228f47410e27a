package com.zalbera.springcloud.commonapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.zalbera.springcloud.commonapi.cache.redis.RedisServiceImpl;
import com.zalbera.springcloud.commonapi.utils.CommonUtils;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.cache.Cache;
import org.springframework.cache.CacheManager;
import org.springframework.data.redis.cache.RedisCacheManager;
import org.springframework.data.redis.connection.DataType;
import org.springframework.data.redis.connection.jedis.JedisClusterConnection;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.data.redis.core.StringRedisTemplate;
import org.springframework.data.redis.core.query.SortQueryBuilder;
import org.springframework.data.redis.serializer.StringRedisSerializer;
import org.springframework.test.context.junit4.SpringRunner;

/**
 * RedisConfig and RedisServiceImpl on the one-node Redis cluster of scripts/services.sh.
 */
@RunWith(SpringRunner.class)
@SpringBootTest(classes = TwSpringCloudCommonApiApplication.class, properties = "spring.redis.cluster.nodes=127.0.0.1:7000")
public class RedisServiceTest {

	@Autowired
	RedisServiceImpl<String, Object> redis;

	@Autowired
	RedisTemplate<String, Object> redisTemplate;

	@Autowired
	StringRedisTemplate stringRedisTemplate;

	@Autowired
	JedisClusterConnection jedisClusterConnection;

	@Autowired
	CacheManager cacheManager;

	/**
	 * JUnit makes a new instance for each test method, so each test gets its own prefix.
	 */
	final String k = "test:" + System.nanoTime() + ":";

	@Test
	public void configMakesItsBeansOnTheCluster() {
		assertTrue(redisTemplate.getKeySerializer() instanceof StringRedisSerializer);
		assertEquals("PONG", jedisClusterConnection.ping());
		stringRedisTemplate.opsForValue().set(k + "s", "text");
		assertEquals("text", stringRedisTemplate.opsForValue().get(k + "s"));
		assertTrue(cacheManager instanceof RedisCacheManager);
		Cache cache = redis.getCache("test-cache");
		redis.putToCache(cache, k + "c", "cached");
		// The TTL is read on the bare key, so the cache stores entries under the given key; puts
		// are expected to carry about 1800 seconds, with 5 seconds of slack.
		assertEquals(1800L, (long) redis.getExpire(k + "c"), 5.0);
		assertEquals("cached", redis.getFromCache(cache, k + "c"));
		// Putting null returns null and leaves the stored value in place.
		assertNull(redis.putToCache(cache, k + "c", null));
		assertEquals("cached", redis.getFromCache(cache, k + "c"));
		// Evicting a null key reports false; evicting an existing key reports true.
		assertFalse(redis.evictFromCache(cache, null));
		assertTrue(redis.evictFromCache(cache, k + "c"));
		assertNull(redis.getFromCache(cache, k + "c"));
		redis.del(k + "s");
	}

	@Test
	public void valuesKeysAndExpiry() {
		assertEquals("PONG", redis.ping());
		// A Date goes through the value serializer and comes back as an equal Date.
		redis.set(k + "a", new Date(5L));
		assertEquals(new Date(5L), redis.get(k + "a"));
		Map<String, Object> many = new HashMap<String, Object>();
		many.put(k + "b", 2);
		many.put(k + "c", "three");
		redis.set(many);
		// The timeout applies to the map's keys, so the TTL read back in milliseconds is above
		// 90000 of the 100000.
		redis.set(Collections.<String, Object>singletonMap(k + "d", 4), 100, TimeUnit.SECONDS);
		assertTrue(redis.getExpire(k + "d", TimeUnit.MILLISECONDS) > 90000);
		// Four keys so far: a, b, c and d.
		assertEquals(4, redis.keys(k + "*").size());
		assertEquals(DataType.STRING, redis.type(k + "c"));

		// -1 means the key exists with no expiry.
		assertEquals(-1L, redis.getExpire(k + "b"));
		assertTrue(redis.expire(k + "b", 50, TimeUnit.SECONDS));
		// persist removes the 50-second expiry set just before.
		assertTrue(redis.persist(k + "b"));
		assertTrue(redis.expireAt(k + "c", new Date(System.currentTimeMillis() + 60000)));
		assertTrue(redis.getExpire(k + "c") > 0);
		redis.rename(k + "c", k + "e");
		assertFalse(redis.exists(k + "c"));
		assertTrue(redis.exists(k + "e"));

		// Written through the string template so it is a plain string; append returns the new
		// length, 2 + 2 = 4.
		stringRedisTemplate.opsForValue().set(k + "t", "ab");
		assertEquals(4, redis.append(k + "t", "cd"));

		redis.del(k + "a");
		assertNull(redis.get(k + "a"));
		// Deletes every remaining prefixed key, including e, t, b and d, in one call.
		redis.del(redis.keys(k + "*"));
		assertTrue(redis.keys(k + "*").isEmpty());
	}

	@Test
	public void setsSortingAndLists() {
		redis.boundSetOps(k + "set").add("x", "y");
		assertEquals(2, redis.getValues(k + "set").size());
		// Pushed as strings, yet SORT compares them as numbers, so 3, 1, 2 becomes 1, 2, 3.
		stringRedisTemplate.opsForList().rightPushAll(k + "nums", "3", "1", "2");
		assertEquals(Arrays.asList("1", "2", "3"), stringRedisTemplate.sort(SortQueryBuilder.sort(k + "nums").build()));

		// pushToList adds at the tail, so the list keeps call order.
		redis.pushToList(k + "list", "first");
		redis.pushToList(k + "list", "second");
		assertEquals(Arrays.<Object>asList("first", "second"), redis.getOpsForList(k + "list"));
		assertEquals(Long.valueOf(2), redis.getOpsForListSize(k + "list"));
		// After delOpsForList the size reads 0.
		redis.delOpsForList(k + "list");
		assertEquals(Long.valueOf(0), redis.getOpsForListSize(k + "list"));
		redis.del(Arrays.asList(k + "set", k + "nums"));
	}

	@Test
	public void commonUtilsGivesRedisServerTime() {
		long now = System.currentTimeMillis();
		// The Redis server clock must be within 5 seconds of the local one, and the string form
		// must look like yyyy-MM-dd HH:mm:ss.
		assertTrue(Math.abs(CommonUtils.getRedisTime().getTime() - now) < 5000);
		assertTrue(CommonUtils.getRedisTimeStr().matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
	}
}
