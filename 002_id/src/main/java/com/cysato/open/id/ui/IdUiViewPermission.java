/*
 * Gives the caller's UI permission level; EDIT also grants select, and null grants nothing.
 */
package com.cysato.open.id.ui;

/**
 * ID 生成器 的 Ui 操作权限 接口
 */
public interface IdUiViewPermission {

	PermTypeEnum getPerm();

	public enum PermTypeEnum {
		SELECT, EDIT
		;
		public static boolean hasSelectPerm(PermTypeEnum permTypeEnum) {
			// Either SELECT or EDIT allows queries.
			return permTypeEnum != null;
		}

		public static boolean hasEditPerm(PermTypeEnum permTypeEnum) {
			return EDIT.equals(permTypeEnum);
		}
	}


}
