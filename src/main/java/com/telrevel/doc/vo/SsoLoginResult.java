/*
 * Carries the outcome of a single sign-on login: status code 200 for success or 300 for failure,
 * an optional message, and the signed-in user's details. The static factories build either form,
 * isSuccess checks it, and getUserInfo turns the details into a local user record.
 */
package com.telrevel.doc.vo;

import com.telrevel.doc.data.repository.manage.entity.UserInfo;
import com.telrevel.doc.enums.ErrorMessage;
import com.telrevel.doc.release.MessageUtil;
import lombok.Data;

import java.io.Serializable;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;

/**
 * 单点登录返回结果
 *
 */
@Data
public class SsoLoginResult implements Serializable {
	private Integer errCode;
	private String errMsg;
	private SsoUserInfo data;

	/**
	 * Throws when data is null. A blank userNo argument falls back to the number in data, and the
	 * method throws if both are blank; for example, " " with data userNo "u1" gives "u1".
	 */
	public UserInfo getUserInfo(String userNo) {
		if (data == null) {
			throw new RuntimeException("用户信息获取有误");
		}
		userNo = StringUtils.defaultIfBlank(userNo, data.getUserNo());
		if (StringUtils.isBlank(userNo)) {
			throw new RuntimeException("用户编号不能为空");
		}
		UserInfo userInfo = new UserInfo();
		userInfo.setPassword("sso");
		userInfo.setId(data.getId());
		userInfo.setEmail(data.getEmail());
		userInfo.setUserName(data.getUserName());
		userInfo.setSex(data.getSex());
		userInfo.setPhone(data.getPhone());
		userInfo.setAvatar(data.getAvatarUrl());
		userInfo.setUserNo(userNo);
		return userInfo;
	}

	public static SsoLoginResult success(SsoUserInfo ssoUserInfo) {
		SsoLoginResult ssoLoginResult = new SsoLoginResult();
		ssoLoginResult.setErrCode(200);
		ssoLoginResult.setData(ssoUserInfo);
		return ssoLoginResult;
	}

	public static SsoLoginResult success(UserInfo userInfo) {
		SsoUserInfo ssoUserInfo = new SsoUserInfo();
		ssoUserInfo.setId(userInfo.getId());
		ssoUserInfo.setEmail(userInfo.getEmail());
		ssoUserInfo.setUserName(userInfo.getUserName());
		ssoUserInfo.setSex(userInfo.getSex());
		ssoUserInfo.setPhone(userInfo.getPhone());
		ssoUserInfo.setAvatarUrl(userInfo.getAvatar());
		ssoUserInfo.setUserNo(userInfo.getUserNo());
		return success(ssoUserInfo);
	}

	/**
	 * Data is an empty user object, so isSuccess is true but getUserInfo needs a non-blank userNo
	 * argument.
	 */
	public static SsoLoginResult success() {
		SsoLoginResult ssoLoginResult = new SsoLoginResult();
		ssoLoginResult.setErrCode(200);
		ssoLoginResult.setData(new SsoUserInfo());
		return ssoLoginResult;
	}

	public static SsoLoginResult error() {
		SsoLoginResult ssoLoginResult = new SsoLoginResult();
		ssoLoginResult.setErrCode(300);
		return ssoLoginResult;
	}

	public static SsoLoginResult error(ErrorMessage errorEnum, Object... fmtArgs) {
		SsoLoginResult ssoLoginResult = new SsoLoginResult();
		ssoLoginResult.setErrCode(300);
		ssoLoginResult.setErrMsg(MessageUtil.format(errorEnum, fmtArgs));
		return ssoLoginResult;
	}

	/**
	 * Requires both the 200 code and non-null data, so error() results count as failures.
	 */
	public boolean isSuccess() {
		if (!Objects.equals(this.errCode, 200)) {
			return false;
		}
		return this.data != null;
	}

	/**
	 * Falls back to the text formatted from the given enum when the stored message is blank.
	 */
	public String getErrMsg(ErrorMessage errorEnum) {
		return StringUtils.defaultIfBlank(this.errMsg, MessageUtil.format(errorEnum));
	}
}
