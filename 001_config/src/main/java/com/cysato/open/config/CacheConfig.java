package com.cysato.open.config;

import com.cysato.open.config.cache.Cache;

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
        String value = this.get(key);
        return value == null ? null : Integer.valueOf(value);
    }

    @Override
    public int getInt(String key, int defaultValue) {
        Integer value = this.getInt(key);
        return value == null ? defaultValue : value;
    }

    @Override
    public Long getLong(String key) {
        String value = this.get(key);
        return value == null ? null : Long.valueOf(value);
    }

    @Override
    public long getLong(String key, long defaultValue) {
        Long value = this.getLong(key);
        return value == null ? defaultValue : value;
    }

    @Override
    public Double getDouble(String key) {
        String value = this.get(key);
        return value == null ? null : Double.valueOf(value);
    }

    @Override
    public double getDouble(String key, double defaultValue) {
        Double value = this.getDouble(key);
        return value == null ? defaultValue : value;
    }

    @Override
    public boolean getBoolean(String key) {
        return Boolean.parseBoolean(this.get(key));
    }
}
