package com.cysato.open.config;

import lombok.Data;
import org.springframework.boot.context.properties.ConfigurationProperties;

/**
 * Bound from cysato.config.*; cacheTimeSecond is passed to whichever cache provider is created.
 */
@Data
@ConfigurationProperties(prefix = "cysato.config")
public class CysatoConfigProperties {

    /**
     * 配置中心的表名
     */
    private String configTableName = "t_env_config";

    /**
     * 配置中心的操作日志表名
     */
    private String historyTableName = "t_env_config_history";

    /**
     * 配置中心的缓存前缀
     */
    private String cachePrefix;

    /**
     * 配置项缓存时长
     */
    private int cacheTimeSecond = 60;

    /**
     * 页面相关配置信息
     */
    private WebConfig ui = new WebConfig();

    /**
     * urlPrefix may omit the leading slash; one is added when the servlet is mapped.
     */
    @Data
    public static class WebConfig {
        /**
         * 页面访问前缀
         */
        private String urlPrefix = "envConfig";
    }
}
