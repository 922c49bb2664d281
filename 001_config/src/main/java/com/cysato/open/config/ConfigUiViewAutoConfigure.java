/*
 * Registers the configuration-center web UI as a servlet, and only when the application provides a
 * UiViewPermission bean. Normally a ConfigResourceServlet is mapped under the configured URL
 * prefix. It serves the pages and delegates to a ConfigController, which uses a JdbcDao on the
 * same config and history tables as the Config bean. Setting the JVM system property
 * _cysato.config.dev.disable to true maps an empty servlet to a random path instead, so the UI is
 * not exposed.
 */
package com.cysato.open.config;

import com.cysato.open.config.jdbc.JdbcDao;
import com.cysato.open.config.ui.ConfigController;
import com.cysato.open.config.ui.ConfigResourceServlet;

import java.util.UUID;

import javax.servlet.Servlet;
import javax.servlet.http.HttpServlet;
import javax.sql.DataSource;

import org.springframework.boot.autoconfigure.condition.ConditionalOnBean;
import org.springframework.boot.sql.init.dependency.DependsOnDatabaseInitialization;
import org.springframework.boot.web.servlet.ServletRegistrationBean;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class ConfigUiViewAutoConfigure {

    /**
     * Read as a JVM system property, not a Spring property, at the moment the bean is created.
     */
    public static final String DISABLE_UI = "_cysato.config.dev.disable";

    /**
     * With no UiViewPermission bean, no servlet is registered at all.
     */
    @ConditionalOnBean(UiViewPermission.class)
    @DependsOnDatabaseInitialization
    @Bean
    public ServletRegistrationBean<Servlet> cysatoConfigWebUi(DataSource dataSource, UiViewPermission uiViewPermission,
                                                              CysatoConfigProperties cysatoConfigProperties) {
        //设置了屏蔽属性时，注册到随机路径的空servlet，屏蔽配置中心
        String val = System.getProperty(DISABLE_UI);
        // Any letter case of true disables the UI. A missing property is null and falls through,
        // because the literal is the receiver of equalsIgnoreCase.
        if ("true".equalsIgnoreCase(val)) {
            ServletRegistrationBean<Servlet> empty = new ServletRegistrationBean<>(new EmptyServlet());
            // A random UUID with its dashes removed gives 32 hex characters, so the mapping is
            // unlikely to collide with application paths.
            String uuid = UUID.randomUUID().toString().replaceAll("-", "");
            empty.addUrlMappings("/" + uuid + "/*");
            return empty;
        }

        String urlPrefix = cysatoConfigProperties.getUi().getUrlPrefix();
        if (!urlPrefix.startsWith("/")) {
            urlPrefix = "/" + urlPrefix;
        }

        JdbcDao jdbcDao = new JdbcDao(dataSource, cysatoConfigProperties.getConfigTableName(), cysatoConfigProperties.getHistoryTableName());

        ConfigController configController = new ConfigController(jdbcDao, uiViewPermission);


        // Pages come from /cysato/config/html; the same permission object guards both servlet and
        // controller.
        ConfigResourceServlet resourceServlet = new ConfigResourceServlet(urlPrefix, "/cysato/config/html", null, uiViewPermission, configController);
        ServletRegistrationBean<Servlet> bean = new ServletRegistrationBean<>(resourceServlet);
        bean.addUrlMappings(urlPrefix + "/*");
        return bean;
    }

    /**
     * 空的servlet 服务于某些需要屏蔽ui的环境
     */
    private static class EmptyServlet extends HttpServlet {}
}
