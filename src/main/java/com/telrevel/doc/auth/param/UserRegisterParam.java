/*
 * Carries the fields a user sends to register: email, user number, name, password and verification
 * code.
 */
package com.telrevel.doc.auth.param;

import lombok.Data;

/**
 * 用户注册参数
 */
@Data
public class UserRegisterParam {
	private String email;
	private String userNo;
	private String userName;
	private String password;
	private String verificationCode;
}
