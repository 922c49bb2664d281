/*
 * Checks the config starter against MariaDB and Redis: values come from t_env_config, are cached
 * under a prefixed key with a short expiry, and later reads take the cached value. Each test
 * instance gets its own random key, and cleanUp removes its rows and its cached entry. The runner
 * starts small contexts to see which cache provider is chosen, that an application's own Config
 * bean wins, and that a missing table stops the start with its CREATE TABLE statement in the
 * error.
 */
package com.cysato.open.config;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.cysato.open.config.cache.RedisTemplateCacheProvider;
import com.cysato.open.config.cache.RedissonCacheProvider;

import java.util.UUID;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.redisson.Redisson;
import org.redisson.api.RedissonClient;
import org.redisson.config.Config;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.AutoConfigurations;
import org.springframework.boot.autoconfigure.data.redis.RedisAutoConfiguration;
import org.springframework.boot.autoconfigure.jdbc.DataSourceAutoConfiguration;
import org.springframework.boot.autoconfigure.sql.init.SqlInitializationAutoConfiguration;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.context.runner.ApplicationContextRunner;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.jdbc.core.JdbcTemplate;

@SpringBootTest
class ConfigTest {

    @Autowired
    private com.cysato.open.config.Config config;

    @Autowired
    private RedisTemplate<Object, Object> redisTemplate;

    @Autowired
    private JdbcTemplate jdbcTemplate;

    /**
     * JUnit builds a new instance for each test, so every test gets a fresh key and no rows or
     * cache entries carry over.
     */
    private final String key = "k" + UUID.randomUUID();

    /**
     * Data source and table setup without the test application's properties, so each test adds the
     * cache pieces it wants.
     */
    private final ApplicationContextRunner runner = new ApplicationContextRunner()
            .withConfiguration(AutoConfigurations.of(DataSourceAutoConfiguration.class,
                    SqlInitializationAutoConfiguration.class, ConfigAutoConfig.class))
            .withPropertyValues("spring.datasource.url=jdbc:mariadb://localhost:3306/cysato_test",
                    "spring.datasource.username=cysato", "spring.datasource.password=cysato");

    @AfterEach
    void cleanUp() {
        // The like pattern also removes the suffixed keys, but only the base Redis key is deleted
        // here, so tests that cache suffixed keys delete those themselves.
        jdbcTemplate.update("delete from t_env_config where `key` like ?", key + "%");
        redisTemplate.delete("cysato.config.test." + key);
    }

    private void insert(String key, String value) {
        // Rows start with editNum 1 and an empty remark; values are stored as text and parsed by
        // the typed getters.
        jdbcTemplate.update("insert into t_env_config(`key`, value, edit_num, remark, create_time, create_by, update_time,"
                + " update_by) values(?, ?, 1, '', now(), 'test', now(), 'test')", key, value);
    }

    @Test
    void valueComesFromTheTableAndIsCachedUnderItsPrefixedKey() {
        insert(key, "42");

        assertThat(config.get(key)).isEqualTo("42");
        assertThat(redisTemplate.opsForValue().get("cysato.config.test." + key)).isEqualTo("42");
        // getExpire answers in seconds, so the entry lives between 1 and 30 seconds here.
        assertThat(redisTemplate.getExpire("cysato.config.test." + key)).isBetween(1L, 30L);

        // while the entry lives, reads come from Redis, not from the table
        jdbcTemplate.update("update t_env_config set value = '43' where `key` = ?", key);
        // The table now says 43, but the typed getters parse the cached 42.
        assertThat(config.getInt(key)).isEqualTo(42);
        // The default 7 is unused because the key has a value.
        assertThat(config.getLong(key, 7L)).isEqualTo(42L);
        assertThat(config.getDouble(key)).isEqualTo(42.0);
    }

    @Test
    void missingKeyGivesTheDefaultAndCachesNothing() {
        // A missing key gives null from each getter without a default.
        assertThat(config.get(key)).isNull();
        assertThat(config.get(key, "d")).isEqualTo("d");
        assertThat(config.getInt(key)).isNull();
        assertThat(config.getInt(key, 3)).isEqualTo(3);
        assertThat(config.getLong(key)).isNull();
        assertThat(config.getDouble(key, 1.5)).isEqualTo(1.5);
        // parseBoolean(null) is false.
        assertThat(config.getBoolean(key)).isFalse();
        // Misses are not written to Redis, so a later insert is seen at once.
        assertThat(redisTemplate.hasKey("cysato.config.test." + key)).isFalse();
    }

    @Test
    void typedGettersParseTheValue() {
        insert(key + ".bool", "true");
        insert(key + ".int", "x");

        assertThat(config.getBoolean(key + ".bool")).isTrue();
        // The value x is present, so the default 1 is never used and Integer.valueOf throws.
        assertThatThrownBy(() -> config.getInt(key + ".int", 1)).isInstanceOf(NumberFormatException.class);
        // These suffixed entries were cached by the reads above and fall outside cleanUp.
        redisTemplate.delete("cysato.config.test." + key + ".bool");
        redisTemplate.delete("cysato.config.test." + key + ".int");
    }

    @Test
    void redissonClientBeanGivesTheRedissonProvider() {
        // Supplying a RedissonClient bean makes the auto-configuration pick the Redisson provider.
        runner.withBean(RedissonClient.class, () -> {
            Config redisson = new Config();
            redisson.useSingleServer().setAddress("redis://localhost:6379");
            return Redisson.create(redisson);
        }).run(context -> {
            assertThat(context).hasSingleBean(RedissonCacheProvider.class);
            insert(key, "from-redisson");
            assertThat(context.getBean(com.cysato.open.config.Config.class).get(key)).isEqualTo("from-redisson");
            RedissonClient client = context.getBean(RedissonClient.class);
            // Without the test application's properties the entry sits under cysato.config.
            // followed by the key.
            assertThat(client.<String>getBucket("cysato.config." + key).get()).isEqualTo("from-redisson");
            // remainTimeToLive answers in milliseconds, so the entry lives up to 60 seconds.
            assertThat(client.getBucket("cysato.config." + key).remainTimeToLive()).isBetween(1L, 60_000L);
            // This bucket is outside the key that cleanUp deletes, so it is removed here.
            client.getBucket("cysato.config." + key).delete();
        });
    }

    @Test
    void redisTemplateAndOwnConfigBean() {
        // With only RedisAutoConfiguration, the RedisTemplate provider is used and CacheConfig
        // becomes the Config bean.
        runner.withConfiguration(AutoConfigurations.of(RedisAutoConfiguration.class))
                .run(context -> assertThat(context).hasSingleBean(RedisTemplateCacheProvider.class)
                        .hasSingleBean(CacheConfig.class));

        // A Config bean of the application's own replaces the starter's.
        com.cysato.open.config.Config own = org.mockito.Mockito.mock(com.cysato.open.config.Config.class);
        runner.withConfiguration(AutoConfigurations.of(RedisAutoConfiguration.class))
                .withBean(com.cysato.open.config.Config.class, () -> own)
                .run(context -> assertThat(context.getBean(com.cysato.open.config.Config.class)).isSameAs(own));
    }

    @Test
    void missingTableStopsTheStartWithItsDdl() {
        // A config table name that doesn't exist stops the start, and the failure carries the DDL
        // to create it.
        runner.withConfiguration(AutoConfigurations.of(RedisAutoConfiguration.class))
                .withPropertyValues("cysato.config.config-table-name=t_no_config")
                .run(context -> assertThat(context).getFailure().hasStackTraceContaining("CREATE TABLE `t_no_config`"));
        // The same holds for the history table, whose DDL includes the config_id column.
        runner.withConfiguration(AutoConfigurations.of(RedisAutoConfiguration.class))
                .withPropertyValues("cysato.config.history-table-name=t_no_history")
                .run(context -> assertThat(context).getFailure().hasStackTraceContaining("CREATE TABLE `t_no_history`")
                        .hasStackTraceContaining("`config_id`"));
    }
}
