/*
 * One login option offered to the client; the three-argument constructor leaves qywxFirst false.
 */
package com.telrevel.doc.user2;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 登录方式，如oauth2及其授权地址
 */
@Data
@NoArgsConstructor
public class LoginType {
	private String type;
	private String url;
	private String service;
	private boolean qywxFirst;

	public LoginType(String type, String url, String service) {
		this.type = type;
		this.url = url;
		this.service = service;
	}
}
