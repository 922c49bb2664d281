/*
 * Lombok data holder pairing a category with start, end and limit numbers.
 */
package com.cysato.open.id.ui.model;

import lombok.Data;

@Data
public class RangeInfo {

	private String category;

	private Long rangeStartNum;

	private Long rangeEndNum;

	private Long idLimitMaxNum;

}
