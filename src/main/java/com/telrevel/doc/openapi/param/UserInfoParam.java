/*
 * Holds user fields from a request and turns them into a UserInfo entity through toUserInfo, which
 * copies values one field at a time.
 */
package com.telrevel.doc.openapi.param;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import com.telrevel.doc.data.repository.manage.entity.UserInfo;
import lombok.Data;

import java.io.Serializable;

/**
 * <p>
 * 用户信息参数
 * </p>
 *
 */
@Data
public class UserInfoParam implements Serializable {

	private static final long serialVersionUID = 1L;

	@TableId(value = "id", type = IdType.AUTO)
	private Long id;
	private String userNo;
	private String password;
	private String userName;
	private String email;
	private String phone;
	private Integer sex;
	private Long departmentId;
	private String userDesc;
	private Integer forcePasswordReset;

	/**
	 * Builds a new UserInfo with id, userNo, password, userName, email, phone, sex and userDesc
	 * copied as they are, nulls included; departmentId and forcePasswordReset stay unset on the
	 * result.
	 */
	public UserInfo toUserInfo() {
		UserInfo userInfo = new UserInfo();
		userInfo.setId(this.id);
		userInfo.setUserNo(this.userNo);
		userInfo.setPassword(this.password);
		userInfo.setUserName(this.userName);
		userInfo.setEmail(this.email);
		userInfo.setPhone(this.phone);
		userInfo.setSex(this.sex);
		userInfo.setUserDesc(this.userDesc);
		return userInfo;
	}
}
