/*
 * Holds the WeChat Work department list response: an error code plus departments, each of which
 * may nest child departments of the same type.
 */
package com.telrevel.doc.weixin.model;

import lombok.Data;

import java.util.List;
import java.util.Objects;

/**
 * 企业微信部门列表接口返回结果
 */
@Data
public class WeixinDepartmentRes {

    /**
     * 返回结果，成功：0
     */
    private String errcode;

    /**
     * 部门列表
     */
    private List<WeixinDepartment> department;

    /**
     * Success means errcode is exactly the string "0", and a null code counts as failure.
     */
    public boolean isSuccess() {
        return Objects.equals(errcode, "0");
    }

    @Data
    public static class WeixinDepartment {
        /**
         * 部门id
         */
        private String id;
        /**
         * 父部门id
         */
        private String parentid;
        /**
         * 部门名称
         */
        private String name;
        /**
         * 在父部门中的次序值
         */
        private Long order;
        /**
         * 子部门
         */
        private List<WeixinDepartment> children;
    }
}
