/*
 * Serves config values through a read-through cache: the string lookup chooses between cache and
 * table, and every typed and defaulted getter goes through it, so they all share that path. A
 * value found in the table is written to the cache, while an absent key reaches the table on every
 * call. Numbers are parsed with the boxed valueOf methods, so unparseable text throws
 * NumberFormatException.
 */
package com.cysato.open.config;

import com.cysato.open.config.cache.Cache;

import java.util.Objects;
import java.util.function.Function;

/**
 * Reads the cache first; on a miss reads the JdbcConfig and caches what it found.
 */
public class CacheConfig implements Config {

    private final Cache cache;

    private final JdbcConfig jdbcConfig;

    public CacheConfig(Cache cache, JdbcConfig jdbcConfig) {
        this.cache = cache;
        this.jdbcConfig = jdbcConfig;
    }

    @Override
    public String get(String key) {
        String value = this.cache.get(key);
        if (value != null) {
            return value;
        }
        value = this.jdbcConfig.get(key);
        // a missing key is not cached
        if (value != null) {
            this.cache.set(key, value);
        }
        return value;
    }

    @Override
    public String get(String key, String defaultValue) {
        String value = this.get(key);
        return value == null ? defaultValue : value;
    }

    @Override
    public Integer getInt(String key) {
        return this.parse(key, Integer::valueOf);
    }

    @Override
    public int getInt(String key, int defaultValue) {
        // The default replaces only a missing key; a present but malformed value still throws from
        // parse.
        return Objects.requireNonNullElse(this.getInt(key), defaultValue);
    }

    @Override
    public Long getLong(String key) {
        return this.parse(key, Long::valueOf);
    }

    @Override
    public long getLong(String key, long defaultValue) {
        return Objects.requireNonNullElse(this.getLong(key), defaultValue);
    }

    @Override
    public Double getDouble(String key) {
        return this.parse(key, Double::valueOf);
    }

    @Override
    public double getDouble(String key, double defaultValue) {
        return Objects.requireNonNullElse(this.getDouble(key), defaultValue);
    }

    @Override
    public boolean getBoolean(String key) {
        // parseBoolean gives false for null and for any text other than true in any case, so a
        // missing key reads as false.
        return Boolean.parseBoolean(this.get(key));
    }

    /**
     * The parsed value, null when the key is missing.
     */
    private <T> T parse(String key, Function<String, T> parser) {
        String value = this.get(key);
        return value == null ? null : parser.apply(value);
    }
}
