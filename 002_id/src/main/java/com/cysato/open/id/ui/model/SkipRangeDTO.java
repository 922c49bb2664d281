/*
 * Lombok request body for skipNum, holding a category and a count the controller limits to 1
 * through 10000.
 */
package com.cysato.open.id.ui.model;

import lombok.Data;

@Data
public class SkipRangeDTO {

	private String category;

	private Integer skipNum;

}
