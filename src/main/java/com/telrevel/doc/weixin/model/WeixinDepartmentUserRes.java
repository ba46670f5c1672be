/*
 * Holds a WeChat Work department member list and maps each member to the system's UserInfo entity.
 * The mapping translates status and gender codes and turns blank text fields into null.
 */
package com.telrevel.doc.weixin.model;

import com.telrevel.doc.data.repository.manage.entity.UserInfo;

import lombok.Data;

import java.util.List;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;

/**
 * 微信部门成员信息对象
 */
@Data
public class WeixinDepartmentUserRes {

    /**
     * 返回结果，成功：0
     */
    private String errcode;

    /**
     * 部门内的成员列表
     */
    private List<WeixinDepartmentUser> userlist;

    public boolean isSuccess() {
        return Objects.equals(errcode, "0");
    }

    @Data
    public static class WeixinDepartmentUser {
        /**
         * 成员UserID
         */
        private String userid;
        /**
         * 成员名称
         */
        private String name;
        /**
         * 成员头像
         */
        private String avatar;
        /**
         * 性别。1表示男性，2表示女性
         */
        private Integer gender;
        /**
         * 激活状态
         */
        private Integer status;
        /**
         * 手机号码
         */
        private String mobile;
        /**
         * 邮箱
         */
        private String email;
        /**
         * 企业邮箱
         */
        private String biz_mail;

        /**
         * 转换为系统用户状态
         */
        public Integer toSystemUserStatus() {
            // Status codes 1 and 2 keep their values and 5 also maps to 2. Code 4, null or any
            // other code maps to 0.
            if (Objects.equals(status, 1)) {
                return 1;
            }
            if (Objects.equals(status, 2)) {
                return 2;
            }
            if (Objects.equals(status, 4)) {
                return 0;
            }
            if (Objects.equals(status, 5)) {
                return 2;
            }
            return 0;
        }

        /**
         * 转换为系统用户性别：0 女  1 男  2 未知
         */
        public Integer toSystemUserSex() {
            // Gender 1 maps to 1 and 2 maps to 0, matching the system's 0 female / 1 male. Null or
            // any other value gives 2 (unknown).
            if (Objects.equals(gender, 1)) {
                return 1;
            }
            if (Objects.equals(gender, 2)) {
                return 0;
            }
            return 2;
        }

        public UserInfo toUserInfo() {
            UserInfo userInfo = new UserInfo();
            // userid must be non-null. It is lowercased, so "AbC" and "abc" map to the same user
            // number.
            userInfo.setUserNo(userid.toLowerCase());
            userInfo.setUserName(name);
            userInfo.setAvatar(StringUtils.defaultIfBlank(avatar, null));
            userInfo.setSex(this.toSystemUserSex());
            userInfo.setUserStatus(this.toSystemUserStatus());
            userInfo.setEmail(StringUtils.defaultIfBlank(StringUtils.defaultIfBlank(biz_mail, email), null));
            userInfo.setPhone(StringUtils.defaultIfBlank(mobile, null));
            return userInfo;
        }
    }
}
