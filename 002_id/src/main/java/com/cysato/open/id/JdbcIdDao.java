/*
 * JDBC access to t_id, which holds one row per category with the next free number and a version
 * string. findByCategory and insertCategory read and seed a row. updateSquenceNum advances num
 * only while the stored version still matches, which acts as an optimistic lock between
 * generators. listByCondition and countByCondition share one filter builder for the admin page's
 * paged search through JdbcTemplate. Each raw-JDBC method opens its own connection and closes it
 * in finally through SqlUtil.
 */
package com.cysato.open.id;

import com.cysato.open.id.exception.IdException;
import com.cysato.open.id.ui.model.ConditionDTO;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

import javax.sql.DataSource;

import org.cysato.util.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.jdbc.core.BeanPropertyRowMapper;
import org.springframework.jdbc.core.JdbcTemplate;

public class JdbcIdDao {

    private static final Logger log = LoggerFactory.getLogger(JdbcIdDao.class);

    private DataSource dataSource;

    private JdbcTemplate  jdbcTemplate ;

    public JdbcIdDao(DataSource dataSource){
        this.dataSource = dataSource;
        this.jdbcTemplate = new JdbcTemplate(dataSource);
    }

    /**
     * 查询数据
     * @param category
     * @return
     */
    public IdPO findByCategory( final String category){
        // A blank category is reported as NullPointerException here, while the other methods use
        // IdException.
        if(category == null || "".equals(category.trim())){
            throw new NullPointerException("category is empty");
        }
        final String sql = "select num , version from t_id where category = ?";
        Connection connection = null;
        String version = null;
        long   num = 0L;
        try {
            connection = dataSource.getConnection();
            PreparedStatement statement = connection.prepareStatement(sql);
            statement.setString(1,category);
            ResultSet resultSet = statement.executeQuery();
            // A missing row yields null; getOrCreate treats that as the signal to insert the
            // category.
            if(! resultSet.next()){
                return null;
            }
            // 取出版本号
            version = resultSet.getString("version");
            num = resultSet.getLong("num");

        }  catch (Throwable e) {
            // Every failure, including SQL errors and runtime exceptions, is rethrown as
            // IdException with the original cause kept.
            throw new IdException(e.getMessage(), e);
        }finally {
            SqlUtil.close(connection);
        }

        // Only num and version are read from the row, so maxNum is not set on the returned object.
        final IdPO idPO = new IdPO();
        idPO.setCategory(category);
        idPO.setVersion(version);
        idPO.setNum(num);
        return idPO;
    }



    /**
     * 插入数据
     * @param idPO
     */
    public void insertCategory(final IdPO idPO){
        // The remark is stored as an empty string and both timestamps get the current time. On a
        // table with the unique category key, a concurrent insert of the same category fails here
        // and surfaces as IdException.
        final String sql = "INSERT into t_id(category , num , version , remark , create_time , update_time)\n" +
                "VALUES(? , ? , ? , ? , ? , ?)";

        Connection connection = null;
        try {
            connection = dataSource.getConnection();
            PreparedStatement statement = connection.prepareStatement(sql);
            statement.setString(1,idPO.getCategory());
            statement.setLong(2,idPO.getNum());
            statement.setString(3,idPO.getVersion());
            statement.setString(4,"");
            statement.setTimestamp(5, new Timestamp(System.currentTimeMillis()));
            statement.setTimestamp(6, new Timestamp(System.currentTimeMillis()));
            statement.executeUpdate();

        }  catch (Throwable e) {
            throw new IdException(e.getMessage(), e);
        } finally {
            SqlUtil.close(connection);
        }
    }


    /**
     * 按版本号更新序列的当前值
     * @param category 类别
     * @param markerIndex 新的标记序号
     * @param oldVersion 旧的版本号
     * @param newVersion 新的版本号
     * @return true 更新成功 , false 更新失败 返回false后 ，将重新查询数据库.
     */
    public boolean updateSquenceNum(final String category ,long markerIndex , final String oldVersion , final String newVersion){

        // All three values must be non-blank, because an empty version would make the version
        // check meaningless.
        if(category == null || "".equals(category.trim())){
            throw new IdException("category is empty");
        }
        if(oldVersion == null || "".equals(oldVersion.trim())){
            throw new IdException("oldVersion is empty");
        }
        if(newVersion == null || "".equals(newVersion.trim())){
            throw new IdException("newVersion is empty");
        }

        // The version condition makes this a compare-and-set. If another generator has already
        // replaced the version, no row matches, the update count is 0 and false is returned, so
        // the caller rereads the row and tries again.
        final String sql = "UPDATE t_id SET num = ? , version = ? , update_time = ? where category = ? and version= ?";
        Connection connection = null;
        try {
            connection = dataSource.getConnection();
            PreparedStatement statement = connection.prepareStatement(sql);
            statement.setLong(1,markerIndex);
            statement.setString(2,newVersion);
            statement.setTimestamp(3, new Timestamp(System.currentTimeMillis()));
            statement.setString(4,category);
            statement.setString(5,oldVersion);
            //如果更新成功
            int effect = statement.executeUpdate();
            if(effect > 0){
                return true;
            }

        }  catch (SQLException e) {
            throw new IdException(e.getMessage(), e);
        } finally {
            SqlUtil.close(connection);
        }
        // Reached when no row matched, meaning the version changed or the category row is gone.
        return false;
    }




    /**
     * 分页查询数据
     */
    public List<IdPO> listByCondition(ConditionDTO conditionDTO){
        // Arguments must be added in placeholder order: the filter values first, then the offset
        // and the page size for the limit.
        final List<Object> args = new ArrayList<>();
        // 组装查询条件
        StringBuilder sb = new StringBuilder("SELECT * FROM t_id where 1 = 1 ");
        String where = buildWhereSqlAndArgs(conditionDTO, args);
        sb.append(where);
        // Uses the offset-then-count form of LIMIT; for example, pageStart 20 and pageSize 10
        // return rows 21 to 30.
        sb.append(" limit ? , ?");

        //把分页条件放进去
        args.add(conditionDTO.getPageStart());
        args.add(conditionDTO.getPageSize());

        // BeanPropertyRowMapper fills IdPO by matching column names to properties, so a column
        // such as create_time lands in createTime.
        return jdbcTemplate.query(sb.toString(), new BeanPropertyRowMapper<>(IdPO.class), args.toArray());
    }

    /**
     * 查询数据条数
     * @param conditionDTO
     * @return
     */
    public long countByCondition(ConditionDTO conditionDTO) {
        final List<Object> args = new ArrayList<>();
        // 组装查询条件
        StringBuilder sb = new StringBuilder("SELECT count(1) FROM t_id where 1 = 1 ");
        String where = buildWhereSqlAndArgs(conditionDTO, args);
        sb.append(where);
        // Uses the same filters as listByCondition without paging, so the total matches the pages
        // the list returns.
        return jdbcTemplate.queryForObject(sb.toString(), Long.class, args.toArray());
    }


    /**
     * The query already ends in "where 1 = 1", so each clause can start with "and". Each non-blank
     * field adds a contains-match and pushes its value onto args. For example, category "ord" adds
     * the category clause with the argument "ord", which matches "order".
     */
    private  String  buildWhereSqlAndArgs( ConditionDTO conditionDTO , List<Object> args){
        // 组装查询条件
        StringBuilder sb = new StringBuilder(" ");
        if(StringUtils.isNotBlank( conditionDTO.getCategory() )){
            sb.append(" and category like concat('%' , ? , '%')");
            args.add(conditionDTO.getCategory());
        }

        if(StringUtils.isNotBlank( conditionDTO.getRemark() )){
            sb.append(" and remark like concat('%' , ? , '%')");
            args.add(conditionDTO.getRemark());
        }
        return sb.toString();
    }
}
