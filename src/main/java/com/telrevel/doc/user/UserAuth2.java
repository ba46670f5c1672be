/*
 * A single permission held by a user, kept as the permission's id and its code. The AuthInfo
 * constructor copies both fields from the entity.
 */
package com.telrevel.doc.user;

import com.telrevel.doc.data.repository.manage.entity.AuthInfo;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 用户拥有的一项权限，authName为权限码（如SYSTEM_MANAGE）
 */
@Data
@NoArgsConstructor
public class UserAuth2 {
	private Long authId;
	private String authName;

	public UserAuth2(AuthInfo authInfo) {
		this.authId = authInfo.getId();
		this.authName = authInfo.getAuthName();
	}
}
