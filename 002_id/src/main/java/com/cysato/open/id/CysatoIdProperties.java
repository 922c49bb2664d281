package com.cysato.open.id;

import lombok.Data;
import org.springframework.boot.context.properties.ConfigurationProperties;

/**
 * Bound from cysato.id.*; the id starter keeps its own data source, apart from the application's.
 */
@Data
@ConfigurationProperties(prefix = "cysato.id")
public class CysatoIdProperties {

    /**
     * 数据源配置，未配置时启动失败
     */
    private JdbcConfig jdbc;

    /**
     * 页面相关配置信息
     */
    private WebConfig ui = new WebConfig();

    @Data
    public static class JdbcConfig {

        private String url;

        private String username;

        private String password;
    }

    @Data
    public static class WebConfig {
        /**
         * 页面访问前缀
         */
        private String urlPrefix = "idConfig";
    }
}
