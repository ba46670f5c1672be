/*
 * Holds the SSO login and logout addresses; Lombok @Data generates the accessors.
 */
package com.telrevel.doc.config2;

import lombok.Data;

@Data
public class SsoHttpLoginProperties {
	/**
	 * 认证登录地址
	 */
	private String ssoLoginUrl;
    /**
     * 登出地址
     */
    private String ssoLogOutUrl;
}
