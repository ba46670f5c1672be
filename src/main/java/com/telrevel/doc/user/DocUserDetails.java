/*
 * Mutable holder of a user's identity, credentials, department ids and auth list, filled either
 * bare or from a stored user record plus its department lookup.
 */
package com.telrevel.doc.user;

import com.telrevel.doc.data.repository.manage.entity.UserInfo;
import com.telrevel.doc.vo.UserDepartmentVo;

import lombok.Data;

import java.util.List;
import java.util.Set;

import org.apache.commons.collections4.CollectionUtils;

@Data
public class DocUserDetails {
	private Long userId;
	private String userNo;
	private String username;
	private String password;
	private String avatar;
	private String accessToken;
	private String language;
	private Set<Long> departmentIds;
	// 父节点dep id
	private Set<Long> parentDepartmentIds;
	// 用户权益列表
	private List<UserAuth2> userAuthList;
	private boolean isOpenApi;

	public DocUserDetails() {}

	/**
	 * Sets only the id and name; every other field, the department sets included, stays null.
	 */
	public DocUserDetails(Long userId, String username) {
		this.userId = userId;
		this.username = username;
	}

	/**
	 * userInfo must be non-null; the auth list reference is assigned directly.
	 */
	public DocUserDetails(UserInfo userInfo, UserDepartmentVo userDepartmentVo, List<UserAuth2> userAuthList) {
		this.userAuthList = userAuthList;
		this.userId = userInfo.getId();
		this.userNo = userInfo.getUserNo();
		this.username = userInfo.getUserName();
		this.password = userInfo.getPassword();
		this.avatar = userInfo.getAvatar();
		this.language = userInfo.getLanguage();
		// With no department data, both id sets stay null rather than empty.
		if (userDepartmentVo != null) {
			this.departmentIds = userDepartmentVo.getDepartmentIds();
			this.parentDepartmentIds = userDepartmentVo.getParentDepartmentIds();
		}
	}

	/**
	 * True only when the parent set is non-null and holds at least one id.
	 */
	public boolean haveParentDepartment() {
		return CollectionUtils.isNotEmpty(this.parentDepartmentIds);
	}
}
