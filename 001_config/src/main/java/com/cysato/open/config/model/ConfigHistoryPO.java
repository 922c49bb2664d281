package com.cysato.open.config.model;

import java.util.Date;

import lombok.Data;

/**
 * A row of the history table: an earlier state of one config.
 */
@Data
public class ConfigHistoryPO {

    private Integer id;

    private Integer configId;

    private String key;

    private String value;

    private String remark;

    private String historyUser;

    private Date historyTime;

    private Date createTime;

}
