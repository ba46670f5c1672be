/*
 * Holds the SSO token cookie key, the user-info endpoint and the login page address; Lombok @Data
 * generates the accessors.
 */
package com.telrevel.doc.config2;

import lombok.Data;

@Data
public class SsoWebsiteLoginProperties {
	/**
	 * SSO登录时把token传递给文档后台系统的Cookie key
	 */
	private String tokenCookieKey;
	/**
	 * SSO获取用户信息的接口地址
	 */
	private String userInfoUrl;
	/**
	 * SSO登录页面地址
	 */
	private String loginPageUrl;
}
