/*
 * Holds the user fields a single sign-on login reports, and is serializable along with the result
 * that carries it.
 */
package com.telrevel.doc.vo;

import lombok.Data;

import java.io.Serializable;

/**
 * 单点登录用户信息
 *
 */
@Data
public class SsoUserInfo implements Serializable {
	private Long id;
	private String userNo;
	private String userName;
	private String email;
	private String avatarUrl;
	private Integer sex;
	private String phone;
}
