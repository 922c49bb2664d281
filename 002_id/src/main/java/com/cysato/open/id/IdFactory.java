/*
 * Contract for a named source of per-category id generators, with explicit or default settings.
 */
package com.cysato.open.id;

/**
 * 生成有序id工厂 ， 该工厂所生成的id需要监控后台数据库.
 *
 */
public interface IdFactory {

    String getName();


    /**
     * 创建以JDBC作为持久化的有序ID
     * @param category
     * @return
     */
    IdGenerate create(final String category , final JdbcIdConfig config);

    IdGenerate create(final String category);




}
