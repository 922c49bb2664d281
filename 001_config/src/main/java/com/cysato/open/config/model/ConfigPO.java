/*
 * Holds one stored config entry with its edit count and who created and last changed it; Lombok
 * generates the accessors.
 */
package com.cysato.open.config.model;

import java.util.Date;

import lombok.Data;

/**
 * A row of the config table.
 */
@Data
public class ConfigPO {

    private Integer id;

    private String key;

    private String value;

    private Integer editNum;

    private String remark;

    private Date createTime;

    private String createBy;

    private Date updateTime;

    private String updateBy;

}
