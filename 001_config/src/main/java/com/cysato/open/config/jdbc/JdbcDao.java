/*
 * Reads and writes config rows and their history rows in two MySQL tables, whose names are fixed
 * at construction, through a JdbcTemplate built on the given DataSource. The constructor probes
 * both tables and fails with the matching DDL in its message if either cannot be queried, so later
 * methods can assume both exist. Single-row lookups turn EmptyResultDataAccessException into null.
 * listConfig and countList share buildSelectCondition, so a page and its total use the same
 * filters, and findMaxHistoryDate with deleteHistory trims a config's history to its newest
 * entries.
 */
package com.cysato.open.config.jdbc;

import com.cysato.open.config.model.ConfigHistoryPO;
import com.cysato.open.config.model.ConfigPO;
import com.cysato.open.config.ui.model.ConditionDTO;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.sql.DataSource;

import org.cysato.util.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.dao.DataAccessException;
import org.springframework.dao.EmptyResultDataAccessException;
import org.springframework.jdbc.core.BeanPropertyRowMapper;
import org.springframework.jdbc.core.JdbcTemplate;

public class JdbcDao {

    private static final Logger log = LoggerFactory.getLogger(JdbcDao.class);

    /**
     * Caps how many rows selectHistoryConfigByConfigId returns, newest first by history_time.
     */
    public static final int HISTORY_SIZE = 10;

    private DataSource dataSource;

    /**
     * Table names are concatenated straight into every SQL string, because JDBC placeholders can
     * bind only values, not identifiers.
     */
    private final String configTableName;

    private final String historyTableName;

    private JdbcTemplate jdbcTemplate;

    public JdbcDao(DataSource dataSource, String configTableName, String historyTableName) {
        this.dataSource = dataSource;
        this.configTableName = configTableName;
        this.historyTableName = historyTableName;
        this.jdbcTemplate = new JdbcTemplate(dataSource);
        // The template must exist before this call because the check queries through it. A missing
        // table makes construction throw.
        this.checkTableExist();

    }

    // 根据key查询value，不存在返回null
    public String selectByKey(String key) {
        // The DDL's unique key on `key` lets at most one row match. queryForObject throws
        // EmptyResultDataAccessException when none does.
        String sql = "SELECT value FROM " + this.configTableName + " WHERE `key` = ?";
        String value = null;
        try {
            value = this.jdbcTemplate.queryForObject(sql, String.class, key);
        } catch (EmptyResultDataAccessException e) {
            return null;
        }
        return value;
    }

    /**
     * checkTableExist puts this DDL into its error message when the config table cannot be
     * queried.
     */
    public static String getCreateConfigTableSql(String configTableName) {
        String createTableSql = "CREATE TABLE `" + configTableName + "` (\n"
                + "  `id` int(11) NOT NULL AUTO_INCREMENT,\n"
                + "  `key` varchar(128) NOT NULL COMMENT '配置的key',\n"
                + "  `value` text NOT NULL COMMENT '配置的内容',\n"
                + "  `edit_num` int(11) NOT NULL COMMENT '编辑的次数',\n"
                + "  `remark` varchar(256) NOT NULL COMMENT '备注信息',\n"
                + "  `create_time` datetime NOT NULL COMMENT '创建时间',\n"
                + "  `create_by` varchar(40) NOT NULL COMMENT '创建人',\n"
                + "  `update_time` datetime NOT NULL COMMENT '修改时间',\n"
                + "  `update_by` varchar(40) NOT NULL COMMENT '修改人',\n"
                + "  PRIMARY KEY (`id`),\n"
                + "  UNIQUE KEY `key_index` (`key`),\n"
                + "  KEY `update_time_index` (`update_time`)\n"
                + ")  DEFAULT CHARSET=utf8mb4 COMMENT='环境配置表，系统环境配置'\n"
                + ";";
        return createTableSql;
    }

    /**
     * MySQL DDL for the history table. config_id refers to the config table's id without a foreign
     * key.
     */
    public static String getCreateHistoryTableSql(String historyTableName) {
        String sql = "CREATE TABLE `" + historyTableName + "` (\n"
                + "  `id` int(11) NOT NULL AUTO_INCREMENT,\n"
                + "  `config_id` int(11) NOT NULL COMMENT '对应配置表的主键',\n"
                + "  `key` varchar(128) NOT NULL COMMENT '配置的key',\n"
                + "  `value` text NOT NULL COMMENT '历史配置的value',\n"
                + "  `remark` varchar(256) NOT NULL COMMENT '历史的备注信息',\n"
                + "  `history_user` varchar(20) NOT NULL COMMENT '历史版本的创建人',\n"
                + "  `history_time` datetime DEFAULT NULL COMMENT '历史版本的时间',\n"
                + "  `create_time` datetime DEFAULT NULL COMMENT '本条记录的创建时间',\n"
                + "  PRIMARY KEY (`id`),\n"
                + "  KEY `config_id_index` (`config_id`),\n"
                + "  KEY `create_time_index` (`create_time`),\n"
                + "  KEY `history_time_index` (`history_time`)\n"
                + ")  DEFAULT CHARSET=utf8mb4 COMMENT='历史配置表'\n"
                + ";";
        return sql;
    }

    /**
     * Runs a limit-1 select on each table in turn. An empty table raises
     * EmptyResultDataAccessException, which counts as present. Any other DataAccessException, such
     * as an unknown table, is logged and rethrown with the CREATE TABLE statement. The EmptyResult
     * catch must come first because it is a subclass of DataAccessException.
     */
    private void checkTableExist() {
        String createConfigTableSql = getCreateConfigTableSql(this.configTableName);
        String createHistoryTableSql = getCreateHistoryTableSql(historyTableName);
        // 查询一条记录，检查表是否存在，不存在时给出建表语句
        String checkSql = "select create_time from " + this.configTableName + " limit 1";
        try {
            this.jdbcTemplate.queryForObject(checkSql, Date.class);
        } catch (EmptyResultDataAccessException e) {
            // 表内没记录
        } catch (DataAccessException e) {
            // 表不存在，抛错
            String msg = "check config table is missing , please create table . \n" + createConfigTableSql + "\n\n";
            log.info(msg);
            throw new RuntimeException(msg);
        }
        // Reached only after the config table passed. The history table is checked the same way.
        String checkHistorySql = "select create_time from " + this.historyTableName + " limit 1";
        try {
            this.jdbcTemplate.queryForObject(checkHistorySql, Date.class);
        } catch (EmptyResultDataAccessException e) {
            // 表内没记录
        } catch (DataAccessException e) {
            // 表不存在，抛错
            String msg = "check config table is missing , please create table . \n" + createHistoryTableSql + "\n\n";
            log.info(msg);
            throw new RuntimeException(msg);
        }
    }

    // 向配置表中插入一条记录
    public void insertConfig(ConfigPO configPO) {
        String sql = "insert into " + this.configTableName + "(`key`, value, edit_num, remark, create_time, " +
                "create_by, update_time, update_by)\n" +
                "values(? , ? , ? , ? , ? , ? , ? , ?);";
        // Arguments follow the column order in the insert list. id comes from AUTO_INCREMENT and
        // is not set here.
        this.jdbcTemplate.update(sql, configPO.getKey(), configPO.getValue(), configPO.getEditNum(),
                configPO.getRemark(), configPO.getCreateTime(),
                configPO.getCreateBy(), configPO.getUpdateTime(), configPO.getUpdateBy());
    }

    /**
     * Example: key "db", updateTimeSortMode 2 and editNumSortMode 1 give "select * from T where 1
     * = 1 and `key` like concat('%' , ? , '%') order by update_time desc , edit_num asc limit ? ,
     * ?" with args ["db", pageStart, pageSize].
     */
    public List<ConfigPO> listConfig(ConditionDTO conditionDTO) {
        List<Object> args = new ArrayList<>();
        StringBuffer sb = new StringBuffer();
        sb.append("select * from " + this.configTableName + " ");
        String conditionSql = this.buildSelectCondition(conditionDTO, args, false);
        sb.append(conditionSql);
        // 分页
        sb.append("limit ? , ?");
        // Paging values are added after the filter values so they line up with the placeholders.
        // MySQL reads "limit ?, ?" as offset, then row count.
        args.add(conditionDTO.getPageStart());
        args.add(conditionDTO.getPageSize());
        List<ConfigPO> list = null;
        try {
            list = this.jdbcTemplate.query(sb.toString(), args.toArray(), new BeanPropertyRowMapper<ConfigPO>(ConfigPO.class));
        } catch (EmptyResultDataAccessException e) {
            // 表内没记录
            return null;
        }
        return list;
    }

    /**
     * Passing count=true applies the same filters without an order by, which gives the total
     * behind listConfig's pages before paging.
     */
    public int countList(ConditionDTO conditionDTO) {
        List<Object> args = new ArrayList<>();
        StringBuffer sb = new StringBuffer();
        sb.append("select count(1) from " + this.configTableName + " ");
        String conditionSql = this.buildSelectCondition(conditionDTO, args, true);
        sb.append(conditionSql);
        Integer count = this.jdbcTemplate.queryForObject(sb.toString(), Integer.class, args.toArray());
        return count;
    }

    /**
     * Appends one bind value to args for each placeholder it writes, in the same order, so callers
     * must add their own values afterwards. "where 1 = 1" lets every filter start with "and". Each
     * filter matches substrings: key "db" matches "mydb_url".
     */
    private String buildSelectCondition(ConditionDTO conditionDTO, List<Object> args, boolean count) {
        StringBuffer sb = new StringBuffer();
        sb.append("where 1 = 1 ");
        if (StringUtils.isNotBlank(conditionDTO.getKey())) {
            // key模糊查询
            sb.append("and `key` like concat('%' , ? , '%') ");
            args.add(conditionDTO.getKey());
        }
        if (StringUtils.isNotBlank(conditionDTO.getValue())) {
            // value模糊查询
            sb.append("and `value` like concat('%' , ? , '%') ");
            args.add(conditionDTO.getValue());
        }
        if (StringUtils.isNotBlank(conditionDTO.getRemark())) {
            // 备注模糊查询
            sb.append("and remark like concat('%' , ? , '%') ");
            args.add(conditionDTO.getRemark());
        }
        if (count) {
            // 计数查询不需要排序
            return sb.toString();
        }

        // order by
        if (conditionDTO.getEditNumSortMode() != 0 || conditionDTO.getUpdateTimeSortMode() != 0) {
            sb.append("order by ");
        }
        // Sort mode 0 skips the column, 1 sorts ascending and 2 descending. Any other nonzero
        // value adds the column without a direction, which MySQL sorts ascending. update_time is
        // written first, so it is the primary sort when both are set. orderField puts a comma only
        // before the second column.
        int orderField = 0;
        if (conditionDTO.getUpdateTimeSortMode() != 0) {
            orderField++;
            sb.append("update_time ");
            if (conditionDTO.getUpdateTimeSortMode() == 1) {
                sb.append("asc ");
            } else if (conditionDTO.getUpdateTimeSortMode() == 2) {
                sb.append("desc ");
            }
        }
        if (conditionDTO.getEditNumSortMode() != 0) {
            orderField++;
            if (orderField > 1) {
                sb.append(", ");
            }
            sb.append("edit_num ");
            if (conditionDTO.getEditNumSortMode() == 1) {
                sb.append("asc ");
            } else if (conditionDTO.getEditNumSortMode() == 2) {
                sb.append("desc ");
            }
        }
        return sb.toString();
    }

    /**
     * BeanPropertyRowMapper fills ConfigPO properties from columns by name. Returns null when no
     * row has this key.
     */
    public ConfigPO findByKey(String key) {
        String sql = "select * from " + this.configTableName + " where `key`= ? ";
        ConfigPO configPO = null;
        try {
            configPO = this.jdbcTemplate.queryForObject(sql, new BeanPropertyRowMapper<>(ConfigPO.class), key);
        } catch (EmptyResultDataAccessException e) {
            // 表内没记录
            return null;
        }
        return configPO;
    }

    /**
     * Works like findByKey but looks up the primary key.
     */
    public ConfigPO findById(int id) {
        String sql = "select * from " + this.configTableName + " where id= ? ";
        ConfigPO configPO = null;
        try {
            configPO = this.jdbcTemplate.queryForObject(sql, new BeanPropertyRowMapper<>(ConfigPO.class), id);
        } catch (EmptyResultDataAccessException e) {
            // 表内没记录
            return null;
        }
        return configPO;
    }

    /**
     * Overwrites key, value, edit_num, remark, update_by and update_time of the row with
     * dbConfig's id, leaving create_time and create_by as stored. Returns the affected row count,
     * which is 0 when no row has that id.
     */
    public int updateConfig(ConfigPO dbConfig) {
        String sql = "update " + this.configTableName + " \n"
                + "set `key` = ?,\n"
                + "    value = ?,\n"
                + "    edit_num=?,\n"
                + "    remark=?,\n"
                + "    update_by=?,\n"
                + "    update_time=?\n"
                + "where id=? ;";
        int update = this.jdbcTemplate.update(sql, dbConfig.getKey(), dbConfig.getValue(), dbConfig.getEditNum(),
                dbConfig.getRemark(), dbConfig.getUpdateBy(), dbConfig.getUpdateTime(), dbConfig.getId());
        return update;
    }

    /**
     * Removes the config row alone. Its history rows stay until deleteHistoryByConfigId is called
     * with the same id.
     */
    public int deleteById(int id) {
        String sql = "delete from " + this.configTableName + " where id = ?";
        int update = this.jdbcTemplate.update(sql, id);
        return update;
    }

    public List<ConfigHistoryPO> selectHistoryConfigByConfigId(int id) {
        String sql = "select * from " + this.historyTableName + " where config_id = ? " + "order by history_time desc limit " + HISTORY_SIZE;
        List<ConfigHistoryPO> list = null;
        try {
            list = this.jdbcTemplate.query(sql, new Object[] { id }, new BeanPropertyRowMapper<ConfigHistoryPO>(ConfigHistoryPO.class));
        } catch (EmptyResultDataAccessException e) {
            // 表内没记录
            return null;
        }
        return list;
    }

    // 按创建时间降序，取第9条历史记录的创建时间(索引为8)
    public Date findMaxHistoryDate(int configId) {
        // An offset of 8 means eight newer rows exist, so passing this date to deleteHistory
        // leaves only the nine newest. Example: twelve rows with distinct times t1..t12, t12
        // newest, give t4, and deleteHistory then removes t1..t3.
        String sql = "select create_time from " + this.historyTableName + " where config_id = ? " +
                "order by create_time desc limit 8,1;";
        Date date = null;
        try {
            date = jdbcTemplate.queryForObject(sql, Date.class, configId);
        } catch (EmptyResultDataAccessException e) {
            // 当前没有超过9条的历史记录 return null
            return null;
        }
        return date;
    }

    public void insertHistoryConfig(ConfigHistoryPO historyPO) {
        // The caller supplies both timestamps. The trim orders by create_time, while
        // selectHistoryConfigByConfigId orders by history_time.
        String sql = "insert into " + this.historyTableName + "(config_id, `key`, value, remark, history_user, history_time, create_time)\n" +
                "values( ? , ? , ? , ? , ? , ? , ?);";
        this.jdbcTemplate.update(sql, historyPO.getConfigId(), historyPO.getKey(), historyPO.getValue(),
                historyPO.getRemark(), historyPO.getHistoryUser(), historyPO.getHistoryTime(),
                historyPO.getCreateTime());
    }

    public void deleteHistory(Integer id, Date maxHistoryDate) {
        // The strict less-than keeps rows at the cutoff time. A null maxHistoryDate makes the
        // comparison unknown in SQL, so nothing is deleted.
        String sql = "delete from " + this.historyTableName + " where config_id=? and create_time < ? ;";
        jdbcTemplate.update(sql, id, maxHistoryDate);
    }

    public ConfigHistoryPO findHistoryById(int historyId) {
        // Looks up one history row by its own id and returns null when it is absent.
        String sql = "select * from " + this.historyTableName + " where id = ?";
        ConfigHistoryPO historyPO = null;
        try {
            historyPO = this.jdbcTemplate.queryForObject(sql, new Object[] { historyId },
                    new BeanPropertyRowMapper<>(ConfigHistoryPO.class));
        } catch (EmptyResultDataAccessException e) {
            // 表内没记录 return null
            return null;
        }
        return historyPO;
    }

    public void deleteHistoryByConfigId(int id) {
        // Removes every history row for the config id, whatever its age.
        String sql = "delete from " + this.historyTableName + " where config_id = ?";
        this.jdbcTemplate.update(sql, id);
    }

}
