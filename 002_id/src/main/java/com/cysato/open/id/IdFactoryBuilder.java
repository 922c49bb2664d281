/*
 * Builds JdbcIdFactory instances and registers each one in IdContext, so a factory made here can
 * later be found by name.
 */
package com.cysato.open.id;

import com.cysato.open.id.exception.IdException;

import javax.sql.DataSource;

public class IdFactoryBuilder {


    public static IdFactory buildJdbcFactory(String name , DataSource dataSource , boolean autoCreateTable){
        // Checked before construction, because the JdbcIdFactory constructor may already create
        // the table.
        if(name == null || "".equals(name.trim())){
            throw new IdException("name is empty");
        }
        JdbcIdFactory idFactory = new JdbcIdFactory(name ,dataSource , autoCreateTable);
        // Throws if the name is taken; by then the factory has been built and its table check has
        // run.
        IdContext.addIdFactory(idFactory);
        return idFactory;
    }

    public static IdFactory buildJdbcFactory(DataSource dataSource , boolean autoCreateTable){
         return buildJdbcFactory(IdContext.DEFAULT , dataSource , autoCreateTable);
    }

    /**
     * 创建一个有序的id工厂
     * @return
     */
    public static IdFactory buildJdbcFactory(DataSource dataSource){
        // This shortcut never creates the table.
        return buildJdbcFactory(dataSource , false);
    }

}
