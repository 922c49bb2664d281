package com.cysato.open.config;

/**
 * 配置中心底层数据存储
 *
 */
public interface Config {

    /**
     * 根据 key 获取配置信息
     *
     * @param key 配置文件的key
     *
     * @return 配置文件所属 value
     */
    int getInt(String key, int defaultValue);

    /**
     * Unlike the defaulted overload, this returns a boxed Integer, so unboxing a null result into
     * an int throws.
     */
    Integer getInt(String key);

    Long getLong(String key);

    long getLong(String key, long defaultValue);

    /**
     * 根据 key 获取配置信息
     *
     * @param key 配置文件的key
     *
     * @return 配置文件所属 value
     */
    String get(String key);


    String get(String key,String defaultValue);

    Double getDouble(String key);

    double getDouble(String key,double defaultValue);

    /**
     * No defaulted overload exists for booleans, unlike the other types.
     */
    boolean getBoolean(String key);
}
