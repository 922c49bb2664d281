/*
 * Serves a JSON API for managing key/value configuration records, with history snapshots and
 * reverts. handler sets the response type and passes the URL name to dispatcher, which picks one
 * operation and turns its return value or exception into a single Result written as JSON. Each
 * operation first checks the caller's select, edit or delete permission from UiViewPermission,
 * then reads query parameters or a JSON body and works through JdbcDao. Edits and reverts share
 * doEditConfig, which saves the current row into history before overwriting it.
 */
package com.cysato.open.config.ui;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.cysato.open.config.UiViewPermission;
import com.cysato.open.config.UiViewPermission.PermTypeEnum;
import com.cysato.open.config.exception.ConfigNoticeException;
import com.cysato.open.config.exception.ConfigPermissionException;
import com.cysato.open.config.jdbc.JdbcDao;
import com.cysato.open.config.model.ConfigHistoryPO;
import com.cysato.open.config.model.ConfigPO;
import com.cysato.open.config.ui.model.ConditionDTO;
import com.cysato.open.config.ui.model.Page;
import com.cysato.open.config.ui.model.Result;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Date;
import java.util.List;

import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.cysato.util.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConfigController {
    private static final Logger log = LoggerFactory.getLogger(ConfigController.class);

    private JdbcDao jdbcDao;
    private UiViewPermission uiViewPermission;
    /**
     * Used both to parse request bodies into ConditionDTO or ConfigPO and to serialize the Result
     * sent back.
     */
    private ObjectMapper objectMapper = new ObjectMapper();

    public ConfigController(JdbcDao jdbcDao, UiViewPermission uiViewPermission) {
        this.jdbcDao = jdbcDao;
        this.uiViewPermission = uiViewPermission;
    }

    public void handler(String url, HttpServletRequest request, HttpServletResponse response) {
        try {
            // Set before dispatcher runs, so the JSON written later through getWriter goes out
            // with this type and charset.
            response.setContentType("application/json;charset=utf-8");
            dispatcher(url, request, response);
        } catch (IOException e) {
            // Wrapped because handler declares no checked exceptions, so an IOException from
            // writing the response reaches the servlet as an unchecked exception.
            throw new RuntimeException(e.getMessage(), e);
        }
    }

    protected void dispatcher(String url, HttpServletRequest request, HttpServletResponse response) throws IOException {
        Object data = null;
        Result result = null;
        try {
            // An unrecognized URL matches no branch and still answers code 0 "SUCCESS" with null
            // data.
            if ("addConfig".equals(url)) {
                saveConfig(request, response);
            } else if ("listConfig".equals(url)) {
                data = listConfig(request, response);
            } else if ("editConfig".equals(url)) {
                editConfig(request, response);
            }else if ("deleteConfig".equals(url)) {
                deleteConfig(request, response);
            }else if ("loadConfig".equals(url)) {
                data = loadConfig(request, response);
            }else if ("listHistoryConfig".equals(url)) {
                data = listHistoryConfig(request, response);
            }else if ("revertConfig".equals(url)) {
                revertConfig(request, response);
            }else if ("getPerm".equals(url)) {
                data = getPerm();
            } 
        } catch (Exception e) {
            // ConfigNoticeException carries a message for the user and is not logged. Every other
            // exception is logged, including NumberFormatException from a missing or non-numeric
            // id parameter.
            if (!(e instanceof ConfigNoticeException)) log.error(e.getMessage(), e);
            // A permission failure maps to 401 with a fixed message. Anything else maps to 500
            // with the exception's own message, and every response also carries the current
            // permission string.
            if (e instanceof ConfigPermissionException) {
               result =new Result(401, "没有操作权限", null, uiViewPermission.getPerm().toString());
            }else {
                result = new Result(500, e.getMessage(), null, uiViewPermission.getPerm().toString());
            }
        }
        
        // A Result here means an exception already produced the error response; otherwise void
        // operations report success with null data.
        if (result==null) {
            if (data == null) {
                result = new Result(0, "SUCCESS", null, uiViewPermission.getPerm().toString());
            } else {
                result = new Result(0, "SUCCESS", data, uiViewPermission.getPerm().toString());
            }
        }
        // try-with-resources closes the writer after the write, so nothing more can be written to
        // this response.
        try (PrintWriter writer = response.getWriter();) {
            writer.write(objectMapper.writeValueAsString(result));
        }

    }
    
    protected String getPerm() {
        return uiViewPermission.getPerm().toString();
    }
    
    protected void revertConfig(HttpServletRequest request, HttpServletResponse response) {
        if(!PermTypeEnum.hasEditPerm(uiViewPermission.getPerm())) {
            throw new ConfigPermissionException("无操作权限");
        }
        // configId names the row to overwrite and historyId the snapshot to copy from.
        int configId = Integer.parseInt(request.getParameter("configId"));
        int historyId = Integer.parseInt(request.getParameter("historyId"));
        ConfigHistoryPO historyPO = jdbcDao.findHistoryById(historyId);
        if (historyPO == null)  throw new ConfigNoticeException("历史版本号ID为 " + historyId + " 的记录不存在");
        
        ConfigPO updateConfig = new ConfigPO();
        updateConfig.setId(configId);
        updateConfig.setKey(historyPO.getKey());
        updateConfig.setValue(historyPO.getValue());
        updateConfig.setRemark(historyPO.getRemark());
        
        // Routed through doEditConfig, so the value being replaced is itself saved to history and
        // the revert can be undone.
        doEditConfig(updateConfig);
    }
    
    protected List<ConfigHistoryPO> listHistoryConfig(HttpServletRequest request, HttpServletResponse response) {
        if(!PermTypeEnum.hasSelectPerm(uiViewPermission.getPerm())) {
            throw new ConfigPermissionException("无操作权限");
        }
        int id = Integer.parseInt(request.getParameter("id"));
        return jdbcDao.selectHistoryConfigByConfigId(id);
    }
    
    protected ConfigPO loadConfig(HttpServletRequest request, HttpServletResponse response) {
        if(!PermTypeEnum.hasSelectPerm(uiViewPermission.getPerm())) {
            throw new ConfigPermissionException("无操作权限");
        }
        int id = Integer.parseInt(request.getParameter("id"));
        ConfigPO configPO = jdbcDao.findById(id);
        return configPO;
    }
    
    protected void deleteConfig(HttpServletRequest request, HttpServletResponse response) {
        if(!PermTypeEnum.hasDeletePerm(uiViewPermission.getPerm())) {
            throw new ConfigPermissionException("无操作权限");
        }
        int id = Integer.parseInt(request.getParameter("id"));
        ConfigPO dbConfig = jdbcDao.findById(id);
        // The existence check comes first so that a missing id gives a notice instead of the
        // generic "删除失败" error.
        if (dbConfig == null) throw new ConfigNoticeException("删除的配置不存在");
        
        int i = jdbcDao.deleteById(id);
        if (i != 1) throw new RuntimeException("删除失败");
        
        // History rows are removed only after the config row is deleted, and only when exactly one
        // row was deleted.
        jdbcDao.deleteHistoryByConfigId(id);
    }
    
    protected Page<ConfigPO> listConfig(HttpServletRequest request, HttpServletResponse response) throws IOException{
        if(!PermTypeEnum.hasSelectPerm(uiViewPermission.getPerm())) {
            throw new ConfigPermissionException("无操作权限");
        }
        String text = null;
        try( ServletInputStream inputStream = request.getInputStream();){
            text = IOUtils.toString(inputStream);
        }
        
        ConditionDTO conditionDTO = objectMapper.readValue(text, ConditionDTO.class);
        // Converts the page number into a row offset, so page 1 starts at 0. With pageNum 3 and
        // pageSize 20 the offset is (3-1)*20 = 40.
        conditionDTO.setPageStart((conditionDTO.getPageNum() - 1) * conditionDTO.getPageSize());
        
        List<ConfigPO> configPOList = jdbcDao.listConfig(conditionDTO);
        // The total count uses the same conditions as the page query, and Page receives it with
        // the page size.
        int count = jdbcDao.countList(conditionDTO);
        Page<ConfigPO> page = new Page<>(configPOList, count, conditionDTO.getPageSize());
        return page;
    }

    protected void saveConfig(HttpServletRequest request, HttpServletResponse response) throws IOException {
        if(!PermTypeEnum.hasEditPerm(uiViewPermission.getPerm())) {
            throw new ConfigPermissionException("无操作权限");
        }
        String text = null;
        try (ServletInputStream inputStream = request.getInputStream();) {
            text = IOUtils.toString(inputStream);
        }

        ConfigPO configPO = objectMapper.readValue(text, ConfigPO.class);
        
        ConfigPO dbConfig = jdbcDao.findByKey(configPO.getKey());
        // Keys must be unique: adding an existing key is rejected before any insert.
        if (dbConfig != null) throw new ConfigNoticeException("key 已经存在");
        
        // A new record starts at edit count 1, with the current user and time set as both creator
        // and last updater.
        configPO.setEditNum(1);
        configPO.setCreateTime(new Date());
        configPO.setCreateBy(uiViewPermission.getUserinfo());
        configPO.setUpdateTime(new Date());
        configPO.setUpdateBy(uiViewPermission.getUserinfo());
        jdbcDao.insertConfig(configPO);
    }
    
    protected void editConfig(HttpServletRequest request, HttpServletResponse response) throws IOException {
        if(!PermTypeEnum.hasEditPerm(uiViewPermission.getPerm())) {
            throw new ConfigPermissionException("无操作权限");
        }
        String text = null;
        try (ServletInputStream inputStream = request.getInputStream();) {
            text = IOUtils.toString(inputStream);
        }

        // The body must carry the id of an existing row; doEditConfig looks the row up by that id
        // and replaces its key, value and remark.
        ConfigPO configPO = objectMapper.readValue(text, ConfigPO.class);
        
        doEditConfig(configPO);
        
    }

    private void doEditConfig(ConfigPO configPO) {
        // Checked again here because doEditConfig is also reached from revertConfig.
        if(!PermTypeEnum.hasEditPerm(uiViewPermission.getPerm())) {
            throw new ConfigPermissionException("无操作权限");
        }
        
        ConfigPO dbConfig = jdbcDao.findById(configPO.getId());
        if (dbConfig == null) throw new ConfigNoticeException("key 不存在");
        
        // History older than the ninth newest entry is deleted before the new snapshot is added,
        // so a config keeps at most HISTORY_SIZE (10) entries.
        Date maxHistoryDate = jdbcDao.findMaxHistoryDate(dbConfig.getId());
        if (maxHistoryDate != null) jdbcDao.deleteHistory(dbConfig.getId(), maxHistoryDate);
        
        // The snapshot records the row as it was before this edit: the previous updater and update
        // time become historyUser and historyTime, and createTime is when the snapshot was taken.
        ConfigHistoryPO historyPO = new ConfigHistoryPO();
        historyPO.setConfigId(dbConfig.getId());
        historyPO.setKey(dbConfig.getKey());
        historyPO.setValue(dbConfig.getValue());
        historyPO.setRemark(dbConfig.getRemark());
        historyPO.setHistoryUser(dbConfig.getUpdateBy());
        historyPO.setHistoryTime(dbConfig.getUpdateTime());
        historyPO.setCreateTime(new Date());
        jdbcDao.insertHistoryConfig(historyPO);
        
        // Only key, value and remark come from the request. The edit count grows by one and the
        // updater is the current user, while id and creation fields stay as stored.
        dbConfig.setEditNum(dbConfig.getEditNum()+1);
        dbConfig.setKey(configPO.getKey());
        dbConfig.setValue(configPO.getValue());
        dbConfig.setRemark(configPO.getRemark());
        dbConfig.setUpdateBy(uiViewPermission.getUserinfo());
        dbConfig.setUpdateTime(new Date());
        
        int i = jdbcDao.updateConfig(dbConfig);
        // The update must affect exactly one row. Otherwise the request fails with the same "key
        // 不存在" notice as a missing row, though the history snapshot has already been inserted.
        if (i != 1) throw new ConfigNoticeException("key 不存在");
        
    }
}
