/*
 * Holds the list filters, paging and sort modes for the config page; pageSize starts at 10 unless
 * set.
 */
package com.cysato.open.config.ui.model;

import lombok.Data;

@Data
public class ConditionDTO {

	private String key;

	private String value;

	private String remark;

	private int pageNum;

	private int pageSize = 10;

	private int pageStart;

	private int editNumSortMode;

	private int updateTimeSortMode;

}
