/*
 * Holds a user's own profile for output. It copies the basic fields from a UserInfo entity and
 * takes a count supplied by the caller.
 */
package com.telrevel.doc.user2;

import com.telrevel.doc.data.repository.manage.entity.UserInfo;

import lombok.Data;

import java.util.Date;

@Data
public class SelfInfoVo {

	private Long id;
	private String userNo;
	private String userName;
	private String email;
	private String avatar;
	private Date creationTime;
	private Date updateTime;
	private String phone;
	private Integer sex;

	private Long count;

	/**
	 * The constructor leaves these permission flags and needResetPwd null, so they are filled only
	 * through the Lombok setters.
	 */
	private Boolean isManager;
	private Boolean canCreateSpace;
	private Boolean integrateManager;
	private Boolean aiAppManager;
	private Boolean userManager;

	private String needResetPwd;

	public SelfInfoVo(UserInfo userInfo, long count) {
		this.id = userInfo.getId();
		this.userNo = userInfo.getUserNo();
		this.userName = userInfo.getUserName();
		this.email = userInfo.getEmail();
		this.avatar = userInfo.getAvatar();
		this.creationTime = userInfo.getCreationTime();
		this.updateTime = userInfo.getUpdateTime();
		this.phone = userInfo.getPhone();
		this.sex = userInfo.getSex();
		this.count = count;
	}
}
