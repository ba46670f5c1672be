/*
 * Lombok data holder with generated accessors for six string fields, including contact details.
 */
package com.telrevel.doc.sso.userinfo;

import lombok.Data;

@Data
public class DingUserInfo {
	private String unionId;
	private String nick;
	private String mobile;
	private String email;
	private String avatarUrl;
	private String message;
}
