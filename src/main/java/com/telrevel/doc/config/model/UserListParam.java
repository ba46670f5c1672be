package com.telrevel.doc.config.model;

import com.telrevel.doc.openapi.param.PageSortParam;

import lombok.Data;

/**
 * 用户列表查询参数类
 */
@Data
public class UserListParam extends PageSortParam {
	
	/**
	 * 查询类型
	 */
	private Integer type;
	
	/**
	 * 用户名
	 */
	private String userName;
	
	/**
	 * 手机号码
	 */
	private String phone;
	
	/**
	 * 状态
	 */
	private Integer userStatus;
	
	/**
	 * 部门id
	 */
	private Long departmentId;
	
	/**
	 * 权限id
	 */
	private Long authId;
}
