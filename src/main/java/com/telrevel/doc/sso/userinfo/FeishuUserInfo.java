/*
 * Lombok data holder pairing a code and message with a nested detail object carrying name,
 * contact, avatar and id strings.
 */
package com.telrevel.doc.sso.userinfo;

import lombok.Data;

@Data
public class FeishuUserInfo {
	private String code;
	private String msg;
	private UserDetail data;

	@Data
	public static class UserDetail {
		private String avatar_url;
		private String name;
		private String mobile;
		private String email;
		private String user_id;
	}
}
