package com.cysato.open.config.ui.model;

import lombok.AllArgsConstructor;
import lombok.Data;

/**
 * What every action answers: code 0 on success, with the current user's permission.
 */
@Data
@AllArgsConstructor
public class Result {

	private int code;

	private String msg;

	private Object data;

	private String perm;

}
