/*
 * Request to grant users or departments a role on one page. toAuthParam maps it to a
 * UserDataAuthParam with pageId as the module id. It also carries the include-child-pages flag
 * next to the include-sub-departments flag.
 */
package com.telrevel.doc.openapi.param;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * 授权文档
 */
@Data
@EqualsAndHashCode(callSuper = true)
public class OpenSpaceAddPageAuthParam extends OpenQueryParam {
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
	/**
	 * 包括下级文档
	 * 非0包括，0不包括
	 */
	private Integer includeChildrenPage;
	/**
	 * 文档id
	 */
	private Long pageId;
	
	public UserDataAuthParam toAuthParam() {
		UserDataAuthParam userDataAuthParam = new UserDataAuthParam();
		// Each field passes through unchanged: id lists stay comma-separated strings, and nulls
		// and the zero/non-zero flags reach UserDataAuthParam as given.
		userDataAuthParam.setUserIds(userIds);
		userDataAuthParam.setDepartmentIds(departmentIds);
		userDataAuthParam.setSysModuleType(roleType);
		userDataAuthParam.setSysModuleId(pageId);
		userDataAuthParam.setIncludeChildren(includeChildren);
		userDataAuthParam.setIncludeChildrenPage(includeChildrenPage);
		return userDataAuthParam;
	}
}
