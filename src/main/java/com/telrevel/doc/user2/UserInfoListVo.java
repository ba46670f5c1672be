/*
 * Builds a serializable user-list row from a UserInfo entity, and a flag picks masked or full
 * contact details.
 */
package com.telrevel.doc.user2;

import cn.hutool.core.util.DesensitizedUtil;

import com.telrevel.doc.data.repository.manage.entity.UserInfo;
import com.telrevel.doc.util.SecurityUtil;

import lombok.Data;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

@Data
public class UserInfoListVo implements Serializable {
	private static final long serialVersionUID = 1L;

	private Long id;
	private String userNo;
	private String userName;
	private String email;
	private String avatar;
	/**
	 * The constructor never sets authNames, departmentIds or departmentName, so they stay null
	 * until the caller uses the setters.
	 */
	private String authNames;
	private Date creationTime;
	private Date updateTime;
	private String phone;
	private Integer sex;
	private List<Long> departmentIds;

	private String departmentName;
	private Integer userStatus;
	private Integer delFlag;
	private String userDesc;
	private Date lastLoginTime;

	/**
	 * Identity, status and delete flag are copied in both modes. Only contact, description and
	 * login fields depend on desens.
	 */
	public UserInfoListVo(UserInfo userInfo, boolean desens) {
		this.id = userInfo.getId();
		this.userNo = userInfo.getUserNo();
		this.userName = userInfo.getUserName();
		this.avatar = userInfo.getAvatar();
		this.creationTime = userInfo.getCreationTime();
		this.updateTime = userInfo.getUpdateTime();
		this.sex = userInfo.getSex();
		this.userStatus = userInfo.getUserStatus();
		this.delFlag = userInfo.getDelFlag();
		if (desens) {
			// masked contact data; description and last login are left out
			this.email = SecurityUtil.unReadEmail(userInfo.getEmail());
			// Hutool's mobilePhone keeps the first three and last four digits and stars the rest,
			// so 13812345678 becomes 138****5678.
			this.phone = DesensitizedUtil.mobilePhone(userInfo.getPhone());
		} else {
			this.email = userInfo.getEmail();
			this.phone = userInfo.getPhone();
			this.userDesc = userInfo.getUserDesc();
			this.lastLoginTime = userInfo.getLastLoginTime();
		}
	}
}
