package com.cysato.open.id;

import com.zaxxer.hikari.HikariDataSource;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

import javax.sql.DataSource;

/**
 * The id starter's own data source and the plain JDBC calls it runs on it.
 */
public class SqlUtil {

    private static DataSource dataSource;

    /**
     * Builds the pool from cysato.id.jdbc.* on the first call; later calls get the same one.
     */
    public static synchronized DataSource createOrGetDataSource(CysatoIdProperties properties) {
        if (dataSource == null) {
            HikariDataSource hikari = new HikariDataSource();
            hikari.setPoolName("cysato-id");
            hikari.setJdbcUrl(properties.getJdbc().getUrl());
            hikari.setUsername(properties.getJdbc().getUsername());
            hikari.setPassword(properties.getJdbc().getPassword());
            dataSource = hikari;
        }
        return dataSource;
    }

    /**
     * Runs a query only to see that it succeeds; the rows are not read.
     */
    public static void executeQuery(DataSource dataSource, String sql) throws SQLException {
        try (Connection connection = dataSource.getConnection(); Statement statement = connection.createStatement()) {
            statement.executeQuery(sql).close();
        }
    }

    public static void execute(DataSource dataSource, String sql) throws SQLException {
        try (Connection connection = dataSource.getConnection(); Statement statement = connection.createStatement()) {
            statement.execute(sql);
        }
    }

    /**
     * Closes the connection, giving it back to its pool; a failure to close is ignored.
     */
    public static void close(Connection connection) {
        if (connection == null) {
            return;
        }
        try {
            connection.close();
        } catch (SQLException e) {
            // nothing left to do with a connection that can't be closed
        }
    }
}
