/*
 * Holds the fields of one user record plus the inherited OpenQueryParam fields. toUserInfoParam
 * copies only the ten fields declared here into a UserInfoParam, so inherited fields are not
 * carried over.
 */
package com.telrevel.doc.openapi.param;

import lombok.Data;
import lombok.EqualsAndHashCode;

@Data
@EqualsAndHashCode(callSuper = true)
public class OpenUserUpdateParam extends OpenQueryParam {
	// 用户唯一标识（修改必填）
	private Long id;
	// 用户编号（新增必填）
	private String userNo;
	// 用户初始密码（新增必填）
	private String password;
	// 用户名称（新增必填）
	private String userName;
	// 用户邮箱
	private String email;
	// 用户电话
	private String phone;
	// 用户性别
	private Integer sex;
	// 用户部门ID（新增必填）
	private Long departmentId;
	// 用户描述
	private String userDesc;
	// 强制重新登陆修改密码：1不需要 2需要（新增必填）
	private Integer forcePasswordReset;
	
	/**
	 * Copies each field one to one, nulls included, so a field the caller left empty stays null in
	 * the result. No required-field check happens here.
	 */
	public UserInfoParam toUserInfoParam() {
		UserInfoParam userInfoParam = new UserInfoParam();
		userInfoParam.setId(this.id);
		userInfoParam.setUserNo(this.userNo);
		userInfoParam.setPassword(this.password);
		userInfoParam.setUserName(this.userName);
		userInfoParam.setEmail(this.email);
		userInfoParam.setPhone(this.phone);
		userInfoParam.setSex(this.sex);
		userInfoParam.setDepartmentId(this.departmentId);
		userInfoParam.setUserDesc(this.userDesc);
		userInfoParam.setForcePasswordReset(this.forcePasswordReset);
		return userInfoParam;
	}
}
