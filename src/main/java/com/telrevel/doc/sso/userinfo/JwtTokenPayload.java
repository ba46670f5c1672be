/*
 * Lombok bean whose derived getters choose the first non-blank among overlapping fields and map
 * free-text gender to a number.
 */
package com.telrevel.doc.sso.userinfo;

import lombok.Data;
import org.apache.commons.lang3.StringUtils;

@Data
public class JwtTokenPayload {
	private String userId;
	private String name;
	private String user;
	private String username;
	private String phone;
	private String mobile;
	private String email;
	private String avatar;
	private String gender;
	private String displayName;

	public String getUserNo() {
		return StringUtils.firstNonBlank(username, user, name, userId);
	}

	/**
	 * Falls back to the getUserNo chain when displayName is blank.
	 */
	public String getShowName() {
		return StringUtils.firstNonBlank(displayName, getUserNo());
	}

	public String getRealPhone() {
		return StringUtils.firstNonBlank(phone, mobile);
	}

	/**
	 * Recognised spellings give 1 or 0; null or any other text, such as "M", gives 2.
	 */
	public Integer getRealGender() {
		if (StringUtils.equalsAny(gender, "1", "男", "man", "male")) {
			return 1;
		}
		if (StringUtils.equalsAny(gender, "0", "女", "woman", "female")) {
			return 0;
		}
		return 2;
	}
}
