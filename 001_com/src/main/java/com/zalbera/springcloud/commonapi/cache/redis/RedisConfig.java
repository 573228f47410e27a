/*
 * Defines the Redis beans used for caching. They are created only when Jedis and Spring Data Redis
 * are on the classpath and spring.redis.cluster.nodes is set. Every bean is built from the one
 * JedisConnectionFactory the container supplies: a generic template, a string template, two
 * cluster connection beans, and a Spring CacheManager backed by the generic template.
 */
package com.zalbera.springcloud.commonapi.cache.redis;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.cache.CacheManager;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.data.redis.cache.RedisCacheManager;
import org.springframework.data.redis.connection.RedisClusterConnection;
import org.springframework.data.redis.connection.jedis.JedisClusterConnection;
import org.springframework.data.redis.connection.jedis.JedisConnection;
import org.springframework.data.redis.connection.jedis.JedisConnectionFactory;
import org.springframework.data.redis.core.RedisOperations;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.data.redis.core.StringRedisTemplate;
import org.springframework.data.redis.serializer.StringRedisSerializer;

import redis.clients.jedis.Jedis;

@Configuration
@ConditionalOnClass(value = { JedisConnection.class, RedisOperations.class, Jedis.class })
@ConditionalOnProperty("spring.redis.cluster.nodes")
public class RedisConfig
{
    @Bean(name = "redisTemplate")
    @Autowired
    public <K, V> RedisTemplate<K, V> getRedisTemplate(JedisConnectionFactory jedisConnectionFactory)
    {
        RedisTemplate<K, V> redisTemplate = new RedisTemplate<>();
        redisTemplate.setConnectionFactory(jedisConnectionFactory);
        // Keys and hash keys are written as plain strings, while values keep the template's
        // default serializer; keys passed to this template therefore have to be Strings.
        redisTemplate.setKeySerializer(new StringRedisSerializer());
        redisTemplate.setHashKeySerializer(new StringRedisSerializer());
        return redisTemplate;
    }

    @Bean(name = "stringRedisTemplate")
    @Autowired
    public StringRedisTemplate getStringRedisTemplate(JedisConnectionFactory jedisConnectionFactory)
    {
        // StringRedisTemplate already uses string serializers for keys and values, so only the
        // factory needs setting.
        StringRedisTemplate stringRedisTemplate = new StringRedisTemplate();
        stringRedisTemplate.setConnectionFactory(jedisConnectionFactory);
        return stringRedisTemplate;
    }

    @Bean(name = "redisClusterConnection")
    @Autowired
    public RedisClusterConnection getRedisClusterConnection(JedisConnectionFactory jedisConnectionFactory)
    {
        return jedisConnectionFactory.getClusterConnection();
    }

    @Bean(name = "jedisClusterConnection")
    @Autowired
    public JedisClusterConnection getJedisClusterConnection(JedisConnectionFactory jedisConnectionFactory)
    {
        // Inside a @Configuration class this call is routed through the container, so it returns
        // the same redisClusterConnection bean; the cast holds only when that connection is
        // Jedis-based.
        return (JedisClusterConnection)this.getRedisClusterConnection(jedisConnectionFactory);
    }

    @Bean
    public <K, V> CacheManager cacheManager(@Qualifier("redisTemplate") RedisTemplate<K, V> redisTemplate)
    {
        RedisCacheManager cacheManager = new RedisCacheManager(redisTemplate);
        // By default, cache entries expire 1800 seconds, i.e. 30 minutes, after they are written.
        cacheManager.setDefaultExpiration(1800L);
        return cacheManager;
    }

}
