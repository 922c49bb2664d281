/*
 * IdFactory backed by a DataSource. Construction optionally ensures that t_id exists. Each call to
 * create checks the category and config, then returns a new JdbcIdGenerate. The factory keeps no
 * per-category state; each generator it returns reserves its own blocks of numbers.
 */
package com.cysato.open.id;

import com.cysato.open.id.exception.IdException;

import java.sql.SQLException;

import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 基于JDBC持久化的有序id工厂
 *
 * Factory whose generators persist ranges in t_id. Several generators for the same category
 * may exist; they coordinate only through the row version.
 */
public class JdbcIdFactory implements IdFactory {

    private static final Logger log = LoggerFactory.getLogger(JdbcIdFactory.class);

    private final DataSource dataSource ;

    private final boolean autoCreateTable;

    private final String name;



    /**
     * 创建基于JDBC的工厂
     * @param dataSource  数据源
     * @param autoCreateTable 是否自动建表
     */
    public JdbcIdFactory(DataSource dataSource , boolean autoCreateTable){
        // Constructing directly does not register the factory in IdContext; only IdFactoryBuilder
        // does that.
        this(IdContext.DEFAULT , dataSource ,autoCreateTable);
    }

    /**
     *
     * @param name 工厂名称
     * @param dataSource 数据源
     * @param autoCreateTable 是否自动建表
     */
    public JdbcIdFactory(String name , DataSource dataSource , boolean autoCreateTable){
        this.dataSource = dataSource;
        this.autoCreateTable = autoCreateTable;
        this.name = name;
        // The table check runs inside the constructor, so it finishes before any generator exists;
        // with autoCreateTable false, nothing is checked.
        this.initTable();
    }


    @Override
    public String getName() {
        return name;
    }

    /**
     * 创建以JDBC作为持久化的有序ID
     * @param category
     * @return
     */
    @Override
    public IdGenerate create(final String category , final JdbcIdConfig config){

        if(category == null || "".equals(category.trim())){
            throw new IdException("category is empty");
        }
        if(config == null ){
            throw new IdException("config is null");
        }
        // The 40-character limit is tighter than the varchar(50) category column in the created
        // table.
        int maxCategoryLength = 40 ;

        if(category.length() > maxCategoryLength){
            throw new IdException("category max length " + maxCategoryLength);
        }

        // Every call returns a new generator. Two generators for the same category, even in one
        // process, each hold their own block and compete through the row version.
        return new JdbcIdGenerate(
                category , dataSource , config
        );
    }




    @Override
    public IdGenerate create(final String category) {
        // The default config allows 150 retries and uses the adaptive step.
        return this.create(category, new JdbcIdConfig());
    }


    /**
     * 初始化表
     */
     protected void initTable(){
        if(autoCreateTable){
            boolean existTable;
            // Existence probe: any SQLException from this query is taken to mean the table is
            // absent.
            final String checkSql = "select * from t_id limit 1;";
            try{
                SqlUtil.executeQuery(dataSource, checkSql);
                existTable = true;
            }catch (SQLException e ){
                existTable = false;
            }
            // 如果表已经存在
            if(existTable){
                return ;
            }
            // The DDL uses backticks, AUTO_INCREMENT and COMMENT clauses (MySQL syntax). num
            // defaults to 1, max_num is nullable and caps ids when set, version has room for the
            // 18-character versions, and the unique key allows one row per category.
            final String createTableSql = "CREATE TABLE `t_id` (\n" +
                    "\t`id` int NOT NULL AUTO_INCREMENT,\n" +
                    "\t`category` varchar(50) NOT NULL COMMENT '类别，定义不同的类型，每个类别有一个自己的序列',\n" +
                    "\t`num` bigint NOT NULL DEFAULT 1 COMMENT '序列的当前值 ， 当前值可用',\n" +
                    "\t`max_num` bigint  COMMENT '序列的最大值，超过将会无法获取',\n" +
                    "\t`version` varchar(20) NOT NULL COMMENT '版本号，用于乐观锁',\n" +
                    "\t`remark` varchar(128) NOT NULL DEFAULT '' COMMENT '备注信息',\n" +
                    "\t`create_time` datetime NOT NULL COMMENT '创建时间',\n" +
                    "\t`update_time` datetime NOT NULL COMMENT '修改时间',\n" +
                    "\tPRIMARY KEY (`id`),\n" +
                    "\tUnique KEY `idx_uni_category`(`category`)\n" +
                    ") \n" +
                    "COMMENT='分布式id';";
            log.info("cysato-id init table\n" + createTableSql);
            try {
                //创建表
                SqlUtil.execute(dataSource, createTableSql);
            }catch ( Exception e ){
                // Another instance starting at the same time may have created the table first.
                try{
                    // If the table is now present, the failure is ignored and startup continues.
                    SqlUtil.executeQuery(dataSource, checkSql);
                    return ;
                }catch (SQLException notCreated ){
                    // still missing: the creation really failed
                }
                // A real failure is logged, then after a 5-second pause the JVM exits with status
                // 3, so the application never runs without the table.
                final String errMsg ="cysato-id init table fail";
                System.err.println(errMsg );
                log.error(errMsg + "," + e.getMessage() ,e);
                try {
                    Thread.sleep(5000);
                } catch (InterruptedException interruptedException) {
                    interruptedException.printStackTrace();
                }
                System.exit(3);
                throw new IdException(e);
            }
        }

     }


}
