/*
 * Chooses the LoginHandler for a login attempt. Local password accounts go to PasswordLogin, while
 * unknown users and accounts marked with the sso password go to whichever sign-on handler is
 * enabled.
 */
package com.telrevel.doc.app.auth;

import com.telrevel.doc.config2.SsoLoginProperties;
import com.telrevel.doc.config2.SystemConfigHolder;
import com.telrevel.doc.data.repository.manage.entity.UserInfo;
import com.telrevel.doc.service.SystemConfigService;

import java.util.Objects;

import javax.annotation.Resource;

import org.springframework.stereotype.Service;

@Service
public class LoginDispatcher {
	public static final String OPEN_LOGIN = "open-login";
	@Resource
	private HttpSsoAuthService httpLogin;
	@Resource
	private LdapLogin ssoLdapLogin;
	@Resource
	private WebsiteLogin websiteLogin;
	@Resource
	private PasswordLogin telrevelLogin;
	@Resource
	private SystemConfigService systemConfigService;

	public LoginHandler selectLogin(UserInfo userInfo) {
		if (userInfo == null || Objects.equals(userInfo.getPassword(), "sso")) {
			// Settings are reloaded first so that a change of sign-on mode applies at once. LDAP
			// takes priority over HTTP, which takes priority over website login.
			systemConfigService.reloadConfigs();
			SsoLoginProperties ssoLogin = SystemConfigHolder.getSsoLogin();
			if (ssoLogin.isLdapLogin()) {
				return ssoLdapLogin;
			} else if (ssoLogin.isHttpLogin()) {
				return httpLogin;
			} else if (ssoLogin.isWebsiteLogin()) {
				return websiteLogin;
			}
		} else {
			return telrevelLogin;
		}
		// When no sign-on mode is enabled, PasswordLogin handles the request and rejects a null
		// user.
		return telrevelLogin;
	}
}
