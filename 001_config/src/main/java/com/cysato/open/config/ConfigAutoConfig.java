/*
 * Builds the default Config bean as a JdbcConfig over the configured config and history tables,
 * wrapped in a CacheConfig together with a Cache made from the cache prefix and the available
 * CacheProvider. The imported configurations supply that CacheProvider from a RedisTemplate or a
 * Redisson client, and register the UI servlet.
 */
package com.cysato.open.config;

import com.cysato.open.config.cache.Cache;
import com.cysato.open.config.cache.CacheProvider;

import javax.sql.DataSource;

import org.springframework.boot.autoconfigure.AutoConfigureAfter;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.autoconfigure.data.redis.RedisAutoConfiguration;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.boot.sql.init.dependency.DependsOnDatabaseInitialization;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;

@Configuration
@AutoConfigureAfter(RedisAutoConfiguration.class)
@EnableConfigurationProperties(CysatoConfigProperties.class)
@Import({RedisTemplateAutoConfigure.class, RedissonAutoConfigure.class, ConfigUiViewAutoConfigure.class})
public class ConfigAutoConfig {

    // An application-defined Config bean replaces this one. DependsOnDatabaseInitialization defers
    // creation until the DataSource's schema and data initialization has run.
    @ConditionalOnMissingBean(Config.class)
    @DependsOnDatabaseInitialization
    @Bean
    public Config cysatoJdbcConfig(DataSource dataSource, CacheProvider cacheProvider,
                                   CysatoConfigProperties cysatoConfigProperties) {
        // cachePrefix has no default in the properties, so it stays null unless
        // cysato.config.cache-prefix is set.
        Cache cache = new Cache(cysatoConfigProperties.getCachePrefix(), cacheProvider);
        // The table names default to t_env_config and t_env_config_history unless the
        // cysato.config properties override them.
        JdbcConfig jdbcConfig = new JdbcConfig(dataSource, cysatoConfigProperties.getConfigTableName(),
                cysatoConfigProperties.getHistoryTableName());
        return new CacheConfig(cache, jdbcConfig);
    }

}
