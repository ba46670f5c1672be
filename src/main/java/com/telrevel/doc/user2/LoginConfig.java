/*
 * Returned to the login page before the user signs in.
 */
package com.telrevel.doc.user2;

import lombok.Data;

import java.util.List;

/**
 * 登录配置：可用的登录方式、登录密码加密公钥及会话ID
 */
@Data
public class LoginConfig {
	private List<LoginType> loginTypes;
	private String publicKey;
	private String sessionId;
}
