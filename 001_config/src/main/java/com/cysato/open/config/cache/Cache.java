package com.cysato.open.config.cache;

import org.cysato.util.StringUtils;

/**
 * Wraps a CacheProvider so every key it reads, writes or removes is first namespaced under
 * "cysato.config.".
 */
public final class Cache {

    private String keyPrefix;

    private CacheProvider cacheProvider;

    public Cache(String keyPrefix, CacheProvider cacheProvider) {
        this.keyPrefix = keyPrefix;
        this.cacheProvider = cacheProvider;
    }

    public void remove(String key) {
        key = this.buildKey(key);
        this.cacheProvider.remove(key);
    }

    public String get(String key) {
        key = this.buildKey(key);
        return this.cacheProvider.get(key);
    }

    public void set(String key, String value) {
        key = this.buildKey(key);
        this.cacheProvider.set(key, value);
    }

    /**
     * Example: prefix "app" with key "k" gives "cysato.config.app.k". A null or blank prefix gives
     * "cysato.config.k".
     */
    protected String buildKey(String key) {
        if (StringUtils.isNotBlank(this.keyPrefix)) {
            return "cysato.config." + this.keyPrefix + "." + key;
        }
        return "cysato.config." + key;
    }

}
