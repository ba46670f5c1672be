/*
 * Holds a paged department-user response: error code, message, and a result carrying has_more,
 * next_cursor and the user list. Each DepartmentUser turns itself into a UserInfo; isSuccess is
 * true only for errcode "0".
 */
package com.telrevel.doc.weixin.model;

import com.telrevel.doc.data.repository.manage.entity.UserInfo;

import java.util.List;
import java.util.Objects;

import lombok.Data;

import org.apache.commons.lang3.StringUtils;

@Data
public class DingdingDepartmentUserRes {
	private String errcode;
	private String errmsg;
	private DepartmentUserResult result;
	public boolean isSuccess() {
		return Objects.equals(errcode, "0");
	}
	@Data
	public static class DepartmentUserResult {
		private boolean has_more;
		private Long next_cursor;
		private List<DepartmentUser> list;
	}
	@Data
	public static class DepartmentUser {
		private String userid;
		private String name;
		private String avatar;
		private String mobile;
		private String email;
		private String org_email;
		private String remark;
		public UserInfo toUserInfo() {
			UserInfo userInfo = new UserInfo();
			// userid is lowercased into the user number and must not be null.
			userInfo.setUserNo(userid.toLowerCase());
			userInfo.setUserName(name);
			// Org email takes priority over email, and blank values become null. Example:
			// org_email " " with email "a@b" gives "a@b", and both blank gives null.
			userInfo.setEmail(StringUtils.defaultIfBlank(StringUtils.defaultIfBlank(org_email, email), null));
			userInfo.setPhone(StringUtils.defaultIfBlank(mobile, null));
			userInfo.setAvatar(StringUtils.defaultIfBlank(avatar, null));
			userInfo.setUserDesc(StringUtils.defaultIfBlank(remark, null));
			return userInfo;
		}
	}
}
