/*
 * Supplies the CacheProvider behind the Config cache from a RedisTemplate. It applies only when
 * RedisTemplate is on the classpath, a RedisTemplate bean exists, and no other CacheProvider is
 * defined. Entries live for cacheTimeSecond, which is 60 seconds by default.
 */
package com.cysato.open.config;

import com.cysato.open.config.cache.CacheProvider;
import com.cysato.open.config.cache.RedisTemplateCacheProvider;

import org.springframework.boot.autoconfigure.condition.ConditionalOnBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.data.redis.core.RedisTemplate;

@Configuration
@ConditionalOnClass(RedisTemplate.class)
public class RedisTemplateAutoConfigure {

    /**
     * The Redisson provider uses the same missing-bean condition, so a user-defined CacheProvider
     * replaces both.
     */
    @ConditionalOnMissingBean(CacheProvider.class)
    @ConditionalOnBean(RedisTemplate.class)
    @Bean
    public CacheProvider redisTemplateCacheProvider(RedisTemplate redisTemplate,
                                                    CysatoConfigProperties cysatoConfigProperties) {
        return new RedisTemplateCacheProvider(redisTemplate,cysatoConfigProperties.getCacheTimeSecond());
    }
}
