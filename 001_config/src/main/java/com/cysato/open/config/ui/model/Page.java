package com.cysato.open.config.ui.model;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;

/**
 * One page of rows, with the count of all rows that match.
 */
@Data
@AllArgsConstructor
public class Page<T> {

	private List<T> list;

	private int count;

	private int pageSize;

}
