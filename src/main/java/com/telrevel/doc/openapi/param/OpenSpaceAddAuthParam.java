/*
 * Request to grant users or departments a role on one space. toAuthParam copies the id lists, role
 * type and include-children flag into a UserDataAuthParam, with roleType becoming the module type.
 */
package com.telrevel.doc.openapi.param;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * 授权空间
 */
@Data
@EqualsAndHashCode(callSuper = true)
public class OpenSpaceAddAuthParam extends OpenQueryParam {
	/**
	 * 用户id，多个使用英文逗号分隔
	 */
	private String userIds;
	/**
	 * 部门id，多个使用英文逗号分隔
	 */
	private String departmentIds;
	/**
	 * 权限类型
	 */
	private Integer roleType;
	/**
	 * 包括下级部门
	 * 非0包括，0不包括
	 */
	private Integer includeChildren;
	private Long spaceId;
	
	public UserDataAuthParam toAuthParam() {
		UserDataAuthParam userDataAuthParam = new UserDataAuthParam();
		// The comma-separated id strings are copied without splitting or checking, and a null
		// stays null.
		userDataAuthParam.setUserIds(userIds);
		userDataAuthParam.setDepartmentIds(departmentIds);
		userDataAuthParam.setSysModuleType(roleType);
		// spaceId fills both the module id here and the space id below, so one value identifies
		// the granted space.
		userDataAuthParam.setSysModuleId(spaceId);
		userDataAuthParam.setIncludeChildren(includeChildren);
		userDataAuthParam.setSpaceId(spaceId);
		return userDataAuthParam;
	}
}
