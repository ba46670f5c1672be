/*
 * Drives the wiki's logins other than the local password end to end through WikiClient: an LDAP
 * directory, HTTP and website sign-on, OAuth2 code exchange for three IM platforms and a generic
 * provider, and a second factor delivered as an IM message. admin() saves the current ssoLogin
 * settings once before the tests run. Each test then switches the settings and checks that the
 * admin-mapped account logs in while another member is refused with the 401 password error. A
 * finally block then calls restore, so later tests start from the saved settings. A login counts
 * as working when /user/message/refresh answers errCode 200.
 */
package com.telrevel.doc.account;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cn.hutool.crypto.SecureUtil;
import cn.hutool.crypto.asymmetric.KeyType;
import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONObject;
import com.telrevel.doc.WikiClient;
import com.telrevel.doc.enums.ErrorMessage;
import com.telrevel.stubs.DingTalkStub;
import com.telrevel.stubs.FeishuStub;
import com.telrevel.stubs.SsoStub;
import com.telrevel.stubs.WeComBotStub;
import com.telrevel.stubs.WeComStub;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.boot.web.context.WebServerApplicationContext;

/**
 * Logins other than the local password: LDAP (in-memory directory), HTTP and website sign-on and
 * OAuth2 codes, and the second factor sent as an IM message (the stand-ins). Each member known by
 * the admin's e-mail logs in as the admin; anybody else is refused by the licence.
 */
class OtherLoginTest extends AccountTestSupport {
	/**
	 * Shared JDK client for raw requests where the test sets the Cookie header itself or reads a
	 * Location header; by default it does not follow redirects.
	 */
	private static final HttpClient HTTP = HttpClient.newHttpClient();
	/**
	 * Root URL of the running server, built from the embedded web server's port; set once in
	 * admin() and used both to call the server directly and to strip the host from redirect URLs.
	 */
	private static String base;
	/**
	 * The ssoLogin settings as they were before any test here changed them; restore writes them
	 * back.
	 */
	private static JSONObject saved;

	@BeforeAll
	static void admin() throws Exception {
		WikiClient admin = client().loginAdmin();
		setAdminContact(admin);
		saved = editConfig(admin, "ssoLogin");
		// The cast to WebServerApplicationContext exposes the port the embedded server actually
		// bound, so the URL is right even when it starts on a random port.
		base = "http://127.0.0.1:" + ((WebServerApplicationContext) context()).getWebServer().getPort();
	}

	/** Puts the login settings back with whichever client still holds an admin session. */
	private static void restore(WikiClient... admins) throws Exception {
		for (WikiClient admin : admins) {
			// Posts the saved settings raw and stops at the first client whose call answers
			// errCode 200; a client whose session the test's settings no longer accept gets
			// another code, and the next client is tried.
			if (admin.post("/system/config/updateConfig", "ssoLogin", saved.toJSONString()).getIntValue("errCode") == 200) {
				return;
			}
		}
		// Falls back to a fresh admin login only when none of the given clients was accepted.
		updateConfig(client().loginAdmin(), "ssoLogin", saved);
	}

	/**
	 * True when the client's session is accepted; the website and OAuth2 checks below show this
	 * endpoint answering 401 when there is no session.
	 */
	private static boolean loggedIn(WikiClient client) throws Exception {
		return client.post("/user/message/refresh").getIntValue("errCode") == 200;
	}

	/**
	 * Sends a form-encoded POST with the given Cookie header and returns the raw body; callers
	 * pass a cookie such as a=b when no session is wanted.
	 */
	private static String post(String url, String cookie, String form) throws Exception {
		return HTTP.send(HttpRequest.newBuilder(URI.create(url)).header("Content-Type", "application/x-www-form-urlencoded")
				.header("Cookie", cookie).POST(HttpRequest.BodyPublishers.ofString(form)).build(), HttpResponse.BodyHandlers.ofString()).body();
	}

	@Test
	void ldapDirectoryLogin() throws Exception {
		WikiClient admin = client().loginAdmin();
		// The check passes with these settings and fails once ldapPassword is replaced, with an
		// error starting with LDAP_CONFIG_VALIDATION_FAILED; only then are the settings saved.
		JSONObject ldap = ldapLogin();
		ok(admin.post("/validateLdapConfig", "ssoLogin", ldap.toJSONString()));
		startsWith(ErrorMessage.LDAP_CONFIG_VALIDATION_FAILED,
				admin.post("/validateLdapConfig", "ssoLogin", new JSONObject(ldap).fluentPut("ldapPassword", "x").toJSONString()));
		updateConfig(admin, "ssoLogin", ldap);
		WikiClient member = client();
		try {
			ok(member.login("ldap.admin", LDAP_USER_PASSWORD));
			assertTrue(loggedIn(member));
			refused(ErrorMessage.USERNAME_OR_PASSWORD_ERROR, client().login("ldap.admin", "wrong"));
			// a directory user gets a local account, but the licence stops the login
			refused(ErrorMessage.USERNAME_OR_PASSWORD_ERROR_401, client().login("ldap.he", LDAP_USER_PASSWORD));
			// The refused login still left exactly one local account for ldap.he.
			assertEquals(1, users("ldap.he").size());
		} finally {
			// member holds an admin session obtained under the LDAP settings, so it is tried
			// before the older admin client.
			restore(member, admin);
		}
	}

	@Test
	void httpAndWebsiteSignOn() throws Exception {
		WikiClient admin = client().loginAdmin();
		// Both sign-on kinds are configured up front; loginType in ssoLogin then picks which one
		// is active.
		updateConfig(admin, "ssoHttpLogin", json("ssoLoginUrl", "https://sso.example/api/login", "ssoLogOutUrl", "https://sso.example/api/logout"));
		updateConfig(admin, "ssoWebsiteLogin", json("tokenCookieKey", "SSO_TOKEN", "userInfoUrl", "https://sso.example/api/userinfo",
				"loginPageUrl", "https://sso.example/login"));
		updateConfig(admin, "ssoLogin", json("loginType", "http"));
		WikiClient member = client();
		try {
			ok(member.login("sso.admin", SsoStub.PASSWORD));
			// A failed HTTP sign-on passes the sign-on service's own message through as errMsg
			// instead of a local error.
			assertEquals("SSO: wrong account or password", client().login("sso.admin", "wrong").getString("errMsg"));
			refused(ErrorMessage.USERNAME_OR_PASSWORD_ERROR_401, client().login("sso.chen", SsoStub.PASSWORD));
			ok(member.post("/logout"));

			// website: the sign-on site's session cookie is the login, for the admin pages too
			admin = client().loginAdmin();
			updateConfig(admin, "ssoLogin", json("loginType", "website"));
			// With no SSO_TOKEN cookie the server answers 401 and puts the configured sign-on page
			// URL in data.
			JSONObject noSession = JSON.parseObject(post(base + "/user/message/refresh", "a=b", ""));
			assertEquals(401, noSession.getIntValue("errCode"));
			assertEquals("https://sso.example/login", noSession.getString("data"));
			// An unknown token is refused with the same 401.
			assertEquals(401, JSON.parseObject(post(base + "/user/message/refresh", "SSO_TOKEN=expired", "")).getIntValue("errCode"));
			// Gets a token straight from the sign-on service's login API, the way a browser would
			// after signing in there.
			String token = JSON.parseObject(post("https://sso.example/api/login", "a=b", "account=admin&password=" + SsoStub.PASSWORD))
					.getJSONObject("data").getString("token");
			// With only the cookie and no WikiClient session, the admin endpoint accepts the call;
			// writing saved here also switches loginType back.
			ok(JSON.parseObject(post(base + "/system/config/updateConfig", "SSO_TOKEN=" + token,
					"ssoLogin=" + URLEncoder.encode(saved.toJSONString(), "UTF-8"))));
		} finally {
			restore(admin, member);
		}
	}

	@Test
	void oauth2CodeLogins() throws Exception {
		WikiClient admin = client().loginAdmin();
		// Base OAuth2 settings shared by every round; the redirect URI points back at this
		// server's /oauth2/validate.
		JSONObject oauth2 = json("loginType", "oauth2", "oauth2ClientSecret", "client-secret", "oauth2AuthorizeUrl", "https://sso.example/oauth2/authorize",
				"oauth2RedirectUri", base + "/oauth2/validate");
		// Each row holds the oauth2Service value, client id, token URL, user-info URL, a code for
		// the admin-mapped user and a code for another user.
		String[][] platforms = {
				{"qywx", WeComStub.CORP_ID, "https://qyapi.weixin.qq.com/cgi-bin/auth/getuserinfo", "https://qyapi.weixin.qq.com/cgi-bin/user/get",
						WeComStub.issueCode(WeComStub.CORP_ID, "wx-admin"), WeComStub.issueCode(WeComStub.CORP_ID, "wx.li")},
				{"dingding", DingTalkStub.APP_KEY, "https://api.dingtalk.com/v1.0/oauth2/userAccessToken", "https://api.dingtalk.com/v1.0/contact/users/me",
						DingTalkStub.issueCode(DingTalkStub.APP_KEY, "dt-admin"), DingTalkStub.issueCode(DingTalkStub.APP_KEY, "dt.ma")},
				{"feishu", FeishuStub.APP_ID, "https://open.feishu.cn/open-apis/authen/v1/oidc/access_token",
						"https://open.feishu.cn/open-apis/authen/v1/user_info",
						FeishuStub.issueCode(FeishuStub.APP_ID, "fs-admin"), FeishuStub.issueCode(FeishuStub.APP_ID, "fs.qian")},
		};
		try {
			for (String[] p : platforms) {
				admin = client().loginAdmin();
				updateConfig(admin, "ssoLogin", new JSONObject(oauth2).fluentPut("oauth2Service", p[0]).fluentPut("oauth2ClientId", p[1])
						.fluentPut("oauth2AccessTokenUrl", p[2]).fluentPut("oauth2UserInfoUrl", p[3]));
				WikiClient member = client();
				ok(member.post("/oauth2Validate", "code", p[4]));
				assertTrue(loggedIn(member), p[0]);
				// Codes are single use: replaying the admin's code answers errCode 300.
				assertEquals(300, client().post("/oauth2Validate", "code", p[4]).getIntValue("errCode"), p[0] + ": a used code");
				// Another user's code is turned into a login attempt that the licence refuses with
				// the 401 password error.
				refused(ErrorMessage.USERNAME_OR_PASSWORD_ERROR_401, client().post("/oauth2Validate", "code", p[5]));
			}
			// generic OAuth2 as the only login
			admin = client().loginAdmin();
			updateConfig(admin, "ssoLogin", new JSONObject(oauth2).fluentPut("oauth2ClientId", "wiki")
					.fluentPut("oauth2AccessTokenUrl", "https://sso.example/oauth2/token").fluentPut("oauth2UserInfoUrl", "https://sso.example/oauth2/userinfo"));
			// unsigned-in pages answer 401 with the provider's authorize URL; the provider sends back a code
			JSONObject loginFirst = client().post("/user/message/refresh");
			assertEquals(401, loginFirst.getIntValue("errCode"));
			// Follows the authorize URL with the credentials appended; because the client does not
			// follow redirects, the provider's Location header, the callback carrying a code, can
			// be read.
			String callback = HTTP.send(HttpRequest.newBuilder(URI.create(loginFirst.getString("data") + "&username=sso.admin&password=" + SsoStub.PASSWORD))
					.build(), HttpResponse.BodyHandlers.discarding()).headers().firstValue("Location").orElseThrow();
			WikiClient member = client();
			// Replays the callback on member's session with the base stripped; the server signs
			// member in and redirects to the site root.
			HttpResponse<byte[]> back = member.send("GET", callback.substring(base.length()), null);
			assertEquals(base + "/", back.headers().firstValue("Location").orElse(null));
			assertTrue(loggedIn(member));
			// member now holds the admin session, so restore uses it.
			admin = member;
		} finally {
			restore(admin);
		}
	}

	@Test
	void imLoginCodes() throws Exception {
		WikiClient admin = client().loginAdmin();
		// securityType selects the second-factor channel; 5, 4 and 3 go with the WeComStub,
		// DingTalkStub and FeishuStub settings below.
		JSONObject weCom = json("securityType", 5, "wxCorpSecret", "s", "wxAgentId", "1000002");
		// A corp id other than WeComStub.CORP_ID makes the check fail while fetching the user id.
		startsWith(ErrorMessage.USER_ID_FETCH_FAILED,
				admin.post("/validateVerifyConfig", "ssoLogin", new JSONObject(weCom).fluentPut("wxCorpId", "ww-other").toJSONString()));
		// Each call returns the client that now holds the admin session, and that client enables
		// the next channel; each lambda lists the messages delivered to the admin on that channel.
		admin = loginByCode(admin, weCom.fluentPut("wxCorpId", WeComStub.CORP_ID),
				() -> WeComBotStub.sentTo("wx-admin").stream().map(m -> m.getString("content")).collect(Collectors.toList()));
		admin = loginByCode(admin, json("securityType", 4, "dingDingAppKey", DingTalkStub.APP_KEY, "dingDingAppSecret", "s", "dingDingRobotCode", "robot"),
				() -> DingTalkStub.messages("dt-admin"));
		loginByCode(admin, json("securityType", 3, "feishuAppId", FeishuStub.APP_ID, "feishuAppSecret", "s"), () -> FeishuStub.messages("ou_fs_admin"));
	}

	/**
	 * With this IM channel as second factor: the settings check sends a code, and a login needs the
	 * code sent once the password checked out. Returns the client then holding the admin session.
	 */
	private static WikiClient loginByCode(WikiClient admin, JSONObject security, Callable<List<String>> inbox) throws Exception {
		// Message count taken first so the messages this method causes can be indexed from here.
		int before = inbox.call().size();
		ok(admin.post("/validateVerifyConfig", "ssoLogin", security.toJSONString()));
		// The settings check sends exactly one message.
		assertEquals(before + 1, inbox.call().size());
		updateConfig(admin, "ssoLogin", security);
		WikiClient client = client();
		try {
			// With the second factor on, a plain password login is refused as an incorrect
			// captcha.
			refused(ErrorMessage.CAPTCHA_INCORRECT, client.login(WikiClient.ADMIN, WikiClient.ADMIN_PASSWORD));
			// /loginConfig gives a session id and a public key; both passwords are RSA-encrypted
			// with that key and sent with the same sessionId.
			JSONObject config = client.post("/loginConfig").getJSONObject("data");
			String sessionId = config.getString("sessionId");
			String password = SecureUtil.rsa(null, config.getString("publicKey")).encryptBase64(WikiClient.ADMIN_PASSWORD, KeyType.PublicKey);
			String wrong = SecureUtil.rsa(null, config.getString("publicKey")).encryptBase64("wrong", KeyType.PublicKey);
			refused(ErrorMessage.USERNAME_OR_PASSWORD_ERROR, client.post("/sendVerifyCode", "username", WikiClient.ADMIN, "password", wrong, "sessionId", sessionId));
			ok(client.post("/sendVerifyCode", "username", WikiClient.ADMIN, "password", password, "sessionId", sessionId));
			List<String> messages = inbox.call();
			// The wrong password sent no message, so the code is the single message after the
			// settings check.
			assertEquals(before + 2, messages.size(), "one code, none for a wrong password");
			// Keeps only the last four digits of that message; (?s) lets .* span line breaks, and
			// a message not ending in four digits is left whole.
			String code = messages.get(before + 1).replaceAll("(?s).*(\\d{4})$", "$1");
			ok(client.post("/login", "username", WikiClient.ADMIN, "password", password, "sessionId", sessionId,
					"verificationCode", code));
			assertTrue(loggedIn(client));
			return client;
		} finally {
			// client is tried first, because the settings now demand a code and only client passed
			// one.
			restore(client, admin);
		}
	}
}
