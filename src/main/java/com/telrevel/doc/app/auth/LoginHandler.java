/*
 * The contract each login method implements: check credentials on login, and clear session state
 * on logout.
 */
package com.telrevel.doc.app.auth;

import com.telrevel.doc.data.repository.manage.entity.UserInfo;
import com.telrevel.doc.vo.SsoLoginResult;

import javax.servlet.http.HttpServletResponse;

public interface LoginHandler {
	SsoLoginResult login(UserInfo userInfo, String username, String password);

	void logout(String data, HttpServletResponse response);
}
