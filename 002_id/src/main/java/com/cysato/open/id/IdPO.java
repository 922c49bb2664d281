package com.cysato.open.id;

import java.util.Date;

import lombok.Data;

/**
 * A row of t_id: the next free number of one category.
 */
@Data
public class IdPO {

    private Integer id;

    private String category;

    private Long num;

    /**
     * Null means no upper limit.
     */
    private Long maxNum;

    private String version;

    private String remark;

    private Date createTime;

    private Date updateTime;

}
