/*
 * Meets the same key-value contract with Redisson: each key maps to an RBucket, fetched anew on
 * every call, so get, set and remove all act on the same Redis string key. Writes expire after
 * cacheTimeSecond seconds.
 */
package com.cysato.open.config.cache;

import java.util.concurrent.TimeUnit;

import org.redisson.api.RBucket;
import org.redisson.api.RedissonClient;

public class RedissonCacheProvider implements CacheProvider {

    private final RedissonClient redissonClient;

    private final int cacheTimeSecond;

    public RedissonCacheProvider(RedissonClient redissonClient , int cacheTimeSecond) {
        this.redissonClient = redissonClient;
        this.cacheTimeSecond = cacheTimeSecond;
    }

    @Override
    public void remove(String key) {
        this.redissonClient.getBucket(key).delete();
    }

    @Override
    public String get(String key) {
        RBucket<String> bucket = this.redissonClient.getBucket(key);
        return bucket.get();
    }

    @Override
    public void set(String key, String value) {
        RBucket<String> bucket = this.redissonClient.getBucket(key);
        // The value and its time-to-live are set in one call, so every write restarts the expiry.
        bucket.set(value, this.cacheTimeSecond, TimeUnit.SECONDS);
    }

}
