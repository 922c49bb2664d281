/*
 * Supplies the CacheProvider behind the Config cache from a RedissonClient. It applies only when
 * Redisson is on the classpath, a RedissonClient bean exists, and no CacheProvider is defined yet.
 * Entries live for cacheTimeSecond, which is 60 seconds by default.
 */
package com.cysato.open.config;

import com.cysato.open.config.cache.CacheProvider;
import com.cysato.open.config.cache.RedissonCacheProvider;

import org.redisson.api.RedissonClient;
import org.springframework.boot.autoconfigure.condition.ConditionalOnBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
@ConditionalOnClass(RedissonClient.class)
public class RedissonAutoConfigure {

    /**
     * The RedisTemplate provider uses the same missing-bean condition, so a user-defined
     * CacheProvider replaces both.
     */
    @ConditionalOnMissingBean(CacheProvider.class)
    @ConditionalOnBean(RedissonClient.class)
    @Bean
    public CacheProvider redissonCacheProvider(RedissonClient redissonClient,
                                               CysatoConfigProperties cysatoConfigProperties) {
        return new RedissonCacheProvider(redissonClient,cysatoConfigProperties.getCacheTimeSecond());
    }
}
