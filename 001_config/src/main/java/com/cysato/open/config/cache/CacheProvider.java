package com.cysato.open.config.cache;

/**
 * Key-value store behind Cache. Keys passed in from Cache already carry the "cysato.config."
 * prefix.
 */
public interface CacheProvider {

    /**
     * 删除key对应的value
     *
     * @param key
     */
    public void remove(String key);

    /**
     * 获取key对应的value
     *
     * @param key
     * @return
     */
    public String get(String key);

    /**
     * 设置key对应的value，带ttl
     *
     * @param key
     * @param value
     */
    public void set(String key, String value);

}
