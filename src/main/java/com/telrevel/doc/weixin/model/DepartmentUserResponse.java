/*
 * Paged result of a department's direct users; each item becomes a UserInfo through toUserInfo.
 */
package com.telrevel.doc.weixin.model;

import com.telrevel.doc.data.repository.manage.entity.UserInfo;

import java.util.List;
import java.util.Objects;

import lombok.Data;

import org.apache.commons.lang3.StringUtils;

/**
 * 飞书部门直属用户列表接口返回结果（contact/v3/users/find_by_department）
 */
@Data
public class DepartmentUserResponse {
	private Integer code;
	private String msg;
	private DepartmentUserData data;

	public boolean isSuccess() {
		return Objects.equals(code, 0);
	}

	@Data
	public static class DepartmentUserData {
		private boolean has_more;
		private String page_token;
		private List<DepartmentUserItem> items;
	}

	@Data
	public static class DepartmentUserItem {
		private String user_id;
		private String name;
		private String email;
		private String enterprise_email;
		private String mobile;
		private String description;
		private UserAvatar avatar;

		/**
		 * The user number is user_id in lower case, and the enterprise email comes before the
		 * personal one. Every blank string becomes null, so if enterprise_email is " " and email
		 * is set, email is used.
		 */
		public UserInfo toUserInfo() {
			UserInfo userInfo = new UserInfo();
			userInfo.setUserNo(user_id.toLowerCase());
			userInfo.setUserName(name);
			userInfo.setEmail(StringUtils.defaultIfBlank(StringUtils.defaultIfBlank(enterprise_email, email), null));
			userInfo.setPhone(StringUtils.defaultIfBlank(mobile, null));
			// Only the 240-pixel avatar is taken; a missing avatar object gives null.
			userInfo.setAvatar(avatar == null ? null : StringUtils.defaultIfBlank(avatar.getAvatar_240(), null));
			userInfo.setUserDesc(StringUtils.defaultIfBlank(description, null));
			// 同步的用户为启用状态（与钉钉同步一致），否则无法登录
			userInfo.setUserStatus(1);
			return userInfo;
		}
	}

	@Data
	public static class UserAvatar {
		private String avatar_72;
		private String avatar_240;
		private String avatar_640;
		private String avatar_origin;
	}
}
