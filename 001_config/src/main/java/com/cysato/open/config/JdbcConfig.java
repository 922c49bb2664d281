package com.cysato.open.config;

import com.cysato.open.config.jdbc.JdbcDao;

import javax.sql.DataSource;

/**
 * Reads config values straight from the config table; building it checks that both tables exist.
 */
public class JdbcConfig {

    private final JdbcDao jdbcDao;

    public JdbcConfig(DataSource dataSource, String configTableName, String historyTableName) {
        this.jdbcDao = new JdbcDao(dataSource, configTableName, historyTableName);
    }

    /**
     * The value of the key, null when the table has no such key.
     */
    public String get(String key) {
        return this.jdbcDao.selectByKey(key);
    }
}
