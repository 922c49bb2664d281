/*
 * Spring Boot configuration that binds CysatoIdProperties and pulls in the UI servlet
 * configuration. It builds the default IdFactory over a JDBC data source, unless the application
 * already defines an IdFactory bean. Startup fails with IdException when the jdbc settings are
 * absent or the URL is blank.
 */
package com.cysato.open.id;

import com.cysato.open.id.exception.IdException;

import javax.sql.DataSource;

import org.cysato.util.StringUtils;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;

@Configuration
@EnableConfigurationProperties(CysatoIdProperties.class)
@Import(IdUiViewAutoConfigure.class)
public class IdAutoConfiguration {

    /**
     * The builder also registers the factory under the default name in IdContext, which is how
     * IdUtil finds it; passing true makes the factory create t_id when it is absent.
     */
    @Bean
    @ConditionalOnMissingBean(IdFactory.class)
    public IdFactory idFactory(CysatoIdProperties properties){
        //数据源未配置
        if( properties.getJdbc() == null){
            throw new IdException("cysato-id datasource not configuration");
        }
        if(StringUtils.isBlank(properties.getJdbc().getUrl())){
            throw new IdException("cysato-id datasource not configuration");
        }
        //创建数据源
        DataSource dataSource = SqlUtil.createOrGetDataSource(properties);
        //创建核心组件
        return IdFactoryBuilder.buildJdbcFactory(dataSource , true);
    }
}
