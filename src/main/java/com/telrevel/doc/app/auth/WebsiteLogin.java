/*
 * Logs users in through an outside web service that exchanges a token for user details. Logs them
 * out by expiring the token cookie.
 */
package com.telrevel.doc.app.auth;

import cn.hutool.http.HttpRequest;

import com.alibaba.fastjson2.JSON;
import com.telrevel.doc.config2.SystemConfigHolder;
import com.telrevel.doc.data.repository.manage.entity.UserInfo;
import com.telrevel.doc.enums.ErrorMessage;
import com.telrevel.doc.vo.SsoLoginResult;

import java.util.Objects;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

/**
 * 外部WEB登录方式
 */
@Service
public class WebsiteLogin implements LoginHandler {
	private static Logger logger = LoggerFactory.getLogger(WebsiteLogin.class);

	@Override
	public SsoLoginResult login(UserInfo userInfo, String token, String password) {
		// Only status 2 is rejected before the remote call; the user details come from the
		// service's reply.
		if (userInfo != null && Objects.equals(userInfo.getUserStatus(), 2)) {
			return SsoLoginResult.error(ErrorMessage.ACCOUNT_BANNED);
		}
		try {
			// 用系统参数 userInfoUrl 请求外部接口
			String result = HttpRequest.post(SystemConfigHolder.getSsoWebsiteLogin().getUserInfoUrl()).form("token", token).execute().body();
			logger.info("website login result：{}", result);
			SsoLoginResult ssoLoginResult = JSON.parseObject(result, SsoLoginResult.class);
			// The reply is accepted only when it reports success and carries both a user name and
			// a user number. A null body or a missing data field throws and ends in the catch.
			if (ssoLoginResult.isSuccess() && !StringUtils.isBlank(ssoLoginResult.getData().getUserName()) && !StringUtils.isBlank(ssoLoginResult.getData().getUserNo())) {
				return ssoLoginResult;
			}
			// 返回错误，userNo 或者 userName 不存在
			logger.error("website login error，response userNo or userName is blank");
		} catch (Exception e) {
			logger.error("HTTP登录失败", e);
		}
		return SsoLoginResult.error();
	}

	@Override
	public void logout(String data, HttpServletResponse response) {
		// 清空 cookie 中的 token
		String tokenCookieKey = SystemConfigHolder.getSsoWebsiteLogin().getTokenCookieKey();
		// An empty value with max age 0 and path / makes the browser delete the cookie; the path
		// has to match the one the token cookie was set with.
		Cookie cookie = new Cookie(tokenCookieKey, "");
		cookie.setPath("/");
		cookie.setMaxAge(0);
		response.addCookie(cookie);
	}

}
