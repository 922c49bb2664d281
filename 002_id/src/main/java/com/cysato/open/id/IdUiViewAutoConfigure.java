/*
 * Registers the servlet for the id admin pages, but only when the application supplies an
 * IdUiViewPermission bean. The servlet gets its data source from the same properties as the
 * factory. The controller receives its own JdbcIdDao over that data source, together with the
 * permission bean.
 */
package com.cysato.open.id;

import com.cysato.open.id.ui.IdResourceServlet;
import com.cysato.open.id.ui.IdUiViewPermission;
import com.cysato.open.id.ui.controller.IdController;

import javax.servlet.Servlet;
import javax.servlet.http.HttpServlet;
import javax.sql.DataSource;

import org.springframework.boot.autoconfigure.condition.ConditionalOnBean;
import org.springframework.boot.web.servlet.ServletRegistrationBean;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class IdUiViewAutoConfigure {


    @ConditionalOnBean(IdUiViewPermission.class)
    @Bean
    public ServletRegistrationBean<Servlet> cysatoIdWebUi(IdUiViewPermission uiViewPermission ,
                                                          CysatoIdProperties cysatoIdProperties) {
        //获取拦截器url
        String urlPrefix = cysatoIdProperties.getUi().getUrlPrefix();
        if (!urlPrefix.startsWith("/")) {
            urlPrefix = "/" + urlPrefix;
        }

        DataSource dataSource = SqlUtil.createOrGetDataSource(cysatoIdProperties);
        JdbcIdDao jdbcDao = new JdbcIdDao(dataSource);
        IdController idController = new IdController(jdbcDao, uiViewPermission);
        // The servlet is given the prefix, a fixed classpath-style resource base and the
        // controller, and it handles both page and API requests under the mapped paths.
        IdResourceServlet resourceServlet = new IdResourceServlet(urlPrefix, "/cysato/id/html", idController);

        ServletRegistrationBean<Servlet> bean = new ServletRegistrationBean<>(resourceServlet);
        bean.addUrlMappings(urlPrefix + "/*");
        // A fixed path is mapped in addition to the configurable prefix, so the servlet answers on
        // both.
        bean.addUrlMappings("/html/idConfig/*");
        return bean;
    }



    private static class EmptyServlet extends HttpServlet {
    }




}
