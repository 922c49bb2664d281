/*
 * Lombok data holder for query filters and paging; the controller derives pageStart from pageNum
 * and pageSize.
 */
package com.cysato.open.id.ui.model;

import lombok.Data;

@Data
public class ConditionDTO {

	private String category;

	private String remark;

	private int pageNum;

	private int pageSize = 10;

	private int pageStart;

	private int editNumSortMode;

	private int updateTimeSortMode;

}
