/*
 * Checks a local account's status, then its stored password, and returns the local record on
 * success.
 */
package com.telrevel.doc.app.auth;

import com.telrevel.doc.data.repository.manage.entity.UserInfo;
import com.telrevel.doc.enums.ErrorMessage;
import com.telrevel.doc.util.SecurityUtil;
import com.telrevel.doc.vo.SsoLoginResult;

import java.util.Objects;

import javax.servlet.http.HttpServletResponse;

import org.springframework.stereotype.Service;

@Service
public class PasswordLogin implements LoginHandler {
	@Override
	public SsoLoginResult login(UserInfo userInfo, String username, String password) {
		// Status is checked before the password, so an unactivated (0) or banned (2) account is
		// reported as such even when the password is wrong. A missing user gets the same message
		// as a wrong password.
		if (userInfo == null) {
			return SsoLoginResult.error(ErrorMessage.USERNAME_OR_PASSWORD_ERROR);
		} else if (Objects.equals(userInfo.getUserStatus(), 0)) {
			return SsoLoginResult.error(ErrorMessage.ACCOUNT_NOT_ACTIVATED);
		} else if (Objects.equals(userInfo.getUserStatus(), 2)) {
			return SsoLoginResult.error(ErrorMessage.ACCOUNT_BANNED);
		} else {
			// On success the local record itself becomes the result data.
			if (SecurityUtil.validatePassword(userInfo.getPassword(), password)) {
				return SsoLoginResult.success(userInfo);
			}
			return SsoLoginResult.error(ErrorMessage.USERNAME_OR_PASSWORD_ERROR);
		}
	}

	@Override
	public void logout(String username, HttpServletResponse response) {

	}
}
