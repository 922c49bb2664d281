/*
 * Lets the host application tell the config UI who the current user is and what that user may do.
 * The UI servlet is only registered when a bean of this type exists. The static checks encode a
 * ladder: SELECT allows viewing, EDIT adds creating and editing, DELETE adds deleting, and NO_PERM
 * allows nothing.
 */
package com.cysato.open.config;

/**
 * 页面访问权限控制，可以根据用户信息进行注入
 *
 */
public interface UiViewPermission {

    /**
     * 用户权限
     */
    enum  PermTypeEnum{

        SELECT("SELECT","查询权限"),
        EDIT("EDIT","查询，新增，编辑权限"),
        DELETE("DELETE","查询，编辑，删除权限"),
        NO_PERM("NO_PERM","无权限");
        private String code;

        private String remark;

        PermTypeEnum(String code, String remark) {
            this.code = code;
            this.remark = remark;
        }

        /**
         * Null and NO_PERM both give false. Calling equals on the constants keeps a null argument
         * from throwing.
         */
        public static boolean hasSelectPerm(PermTypeEnum permTypeEnum){
            if(SELECT.equals(permTypeEnum)||EDIT.equals(permTypeEnum)||DELETE.equals(permTypeEnum)){
                return true;
            }
            return false;
        }


        /**
         * EDIT and DELETE both pass, so DELETE also grants editing, while SELECT and NO_PERM fail.
         */
        public static boolean hasEditPerm(PermTypeEnum permTypeEnum){
            if(EDIT.equals(permTypeEnum)||DELETE.equals(permTypeEnum)){
                return true;
            }
            return false;
        }

        /**
         * Only DELETE passes, and null gives false.
         */
        public static boolean hasDeletePerm(PermTypeEnum permTypeEnum){
            if(DELETE.equals(permTypeEnum)){
                return true;
            }
            return false;
        }

    }

    /**
     * 获取到当前的用户信息
     *
     * @return 用户信息
     */
    String getUserinfo();

    /**
     * 获取当前用户的权限
     * @return 返回用户权限
     */
    PermTypeEnum getPerm();
}
