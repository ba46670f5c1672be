/*
 * Lombok data holder for a user-info reply, pairing an error code and message with the user's id
 * and profile fields.
 */
package com.telrevel.doc.sso.userinfo;

import lombok.Data;

/**
 * 企业微信用户信息（user/get 及 auth/getuserdetail 返回）
 */
@Data
public class QywxUserResult {
	private Integer errcode;
	private String errmsg;
	private String userid;
	private String name;
	private String mobile;
	private String email;
	private String avatar;
	private String gender;
}
