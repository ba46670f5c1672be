/*
 * Logs users in through an external HTTP endpoint whose URL comes from SystemConfigHolder, posting
 * account and password as form fields and parsing the JSON reply into SsoLoginResult. login
 * rejects users with status 2 before any request is sent. logout posts the account to a separate
 * logout URL.
 */
package com.telrevel.doc.app.auth;

import cn.hutool.http.HttpRequest;

import com.alibaba.fastjson2.JSON;
import com.telrevel.doc.data.repository.manage.entity.UserInfo;
import com.telrevel.doc.config2.SystemConfigHolder;
import com.telrevel.doc.enums.ErrorMessage;
import com.telrevel.doc.vo.SsoLoginResult;

import java.util.Objects;

import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

/**
 * 统一登陆-http方式
 */
@Service
public class HttpSsoAuthService implements LoginHandler {
	
	private static Logger logger = LoggerFactory.getLogger(HttpSsoAuthService.class);
	
	@Override
	public SsoLoginResult login(UserInfo info, String account, String password) {
		// status 2 means the account is banned
		if (info != null && Objects.equals(info.getUserStatus(), 2)) {
			return SsoLoginResult.error(ErrorMessage.ACCOUNT_BANNED);
		}

        // A blank URL throws here, outside the try, so the caller gets an exception instead of an
        // error result.
        String url = SystemConfigHolder.getSsoHttpLogin().getSsoLoginUrl();
		if (StringUtils.isBlank(url)) {
			throw new RuntimeException("统一登录接口接入的地址配置不能为空");
		}
		try {
			String result = HttpRequest.post(url).form("account", account).form("password", password).execute().body();
			logger.info("HTTP登录结果：{}", result);
			SsoLoginResult loginResult = JSON.parseObject(result, SsoLoginResult.class);
			// A successful reply without userName becomes a generic error, so on success callers
			// can rely on getData().getUserName() being non-blank.
			if (loginResult.isSuccess() && StringUtils.isBlank(loginResult.getData().getUserName())) {
				logger.error("HTTP登录失败，获取用户信息接口必须返回userName字段");
				return SsoLoginResult.error();
			}
			return loginResult;
		} catch (Exception e) {
			logger.error("HTTP登录失败", e);
			// Network, timeout and JSON parsing failures all end up here as HTTP_LOGIN_FAILED
			// carrying the exception message.
			return SsoLoginResult.error(ErrorMessage.HTTP_LOGIN_FAILED, e.getMessage());
		}
	}

	@Override
	public void logout(String account, HttpServletResponse response) {
        try {
            // The reply is discarded, the timeout is 1000 ms and failures are only logged, so
            // logout never fails for the caller.
            HttpRequest.post(SystemConfigHolder.getSsoHttpLogin().getSsoLogOutUrl()).form("account", account).timeout(1000).execute().body();
        } catch (Exception e) {
            logger.error("通过HTTP退出登录失败", e);
        }
    }
}
