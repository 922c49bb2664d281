/*
 * Stores each config value as a Redis string through a RedisTemplate. Every write expires after
 * cacheTimeSecond seconds, and reads and deletes go straight to the same keys.
 */
package com.cysato.open.config.cache;

import java.util.concurrent.TimeUnit;

import org.springframework.data.redis.core.RedisTemplate;

public class RedisTemplateCacheProvider implements CacheProvider {

    private RedisTemplate<String, String> redisTemplate;

    private int cacheTimeSecond;

    public RedisTemplateCacheProvider(RedisTemplate redisTemplate, int cacheTimeSecond) {
        this.redisTemplate = redisTemplate;
        this.cacheTimeSecond = cacheTimeSecond;
    }

    @Override
    public void remove(String key) {
        this.redisTemplate.delete(key);
    }

    @Override
    public String get(String key) {
        return this.redisTemplate.opsForValue().get(key);
    }

    @Override
    public void set(String key, String value) {
        // Each set resets the expiry, so a value lives cacheTimeSecond seconds after its latest
        // write.
        this.redisTemplate.opsForValue().set(key, value, this.cacheTimeSecond, TimeUnit.SECONDS);
    }

}
