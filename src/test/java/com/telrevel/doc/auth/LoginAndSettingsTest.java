/*
 * Checks the server after it has started on an empty database: the schema it installed, the seeded
 * admin's password login and session, and the system settings and licence endpoints. Every test
 * uses new clients. Refused calls are compared by errMsg with ErrorMessage texts or by errCode
 * 300. The settings test stores an RSA public key before it shows another client taking up a live
 * session token.
 */
package com.telrevel.doc.auth;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson2.JSONArray;
import com.alibaba.fastjson2.JSONObject;
import com.telrevel.doc.WikiClient;
import com.telrevel.doc.WikiServerTest;
import com.telrevel.doc.enums.ErrorMessage;
import com.telrevel.doc.license.DatabaseUpgrader;
import com.telrevel.doc.service.SystemConfigService;

import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * The server starts on an empty database, installs its schema and lets the seeded admin log in.
 */
class LoginAndSettingsTest extends WikiServerTest {
	@Test
	void startInstallsSchemaOnceAndServesIndex() throws Exception {
		JdbcTemplate jdbcTemplate = bean(JdbcTemplate.class);
		// Counts only the tables of the current schema, so the exact count below fails as soon as
		// the schema gains or loses a table.
		Integer tables = jdbcTemplate.queryForObject("select count(*) from information_schema.tables where table_schema = database()", Integer.class);
		assertEquals(57, tables);
		assertEquals("2.5.6", bean(SystemConfigService.class).getConfigValue2(com.telrevel.doc.enums.SystemConfigKey.SYSTEM_VERSION));
		// a second start on the same database finds the schema and leaves the data as it is
		jdbcTemplate.update("update user_info set user_desc = 'kept' where id = 1");
		// init runs again on the marked database; if it reinstalled the schema or reseeded the
		// users, the marked user_desc would not read 'kept'.
		bean(DatabaseUpgrader.class).init();
		assertEquals("kept", jdbcTemplate.queryForObject("select user_desc from user_info where id = 1", String.class));

		HttpResponse<byte[]> index = client().send("GET", "/", null);
		// The root path serves an HTML page; only the presence of a title is checked.
		assertTrue(new String(index.body(), StandardCharsets.UTF_8).contains("<title>"));
	}

	@Test
	void passwordLoginSetsCookieAndLogoutEndsSession() throws Exception {
		WikiClient client = client();
		HttpResponse<byte[]> captcha = client.send("GET", "/verifyCode?sessionId=s1", null);
		// The captcha is requested with its own sessionId and comes back as an image.
		assertTrue(captcha.headers().firstValue("Content-Type").orElse("").startsWith("image/"));

		JSONObject wrong = client.login(WikiClient.ADMIN, "not-the-password");
		assertEquals(ErrorMessage.USERNAME_OR_PASSWORD_ERROR.getMessage(), wrong.getString("errMsg"));
		JSONObject empty = client.login("", "x");
		// An empty username is refused with errCode 300, and neither refused attempt sets the
		// accessToken cookie.
		assertEquals(300, empty.getIntValue("errCode"));
		assertNull(client.cookie("accessToken"));
		// calls that need a login are refused without one
		assertEquals(ErrorMessage.LOGIN_REQUIRED.getMessage(), client.post("/user/loginLog/list").getString("errMsg"));

		client.loginAdmin();
		String token = client.cookie("accessToken");
		assertNotNull(token);
		JSONArray logs = client.post("/user/loginLog/list", "pageNum", 1, "pageSize", 20).getJSONArray("data");
		// Worked count: two refused attempts plus this login give 3, and >= allows logins from
		// other tests on the same database.
		assertTrue(logs.size() >= 3, "each attempt is logged: " + logs);

		assertEquals(200, client.post("/logout").getIntValue("errCode"));
		assertEquals(ErrorMessage.LOGIN_REQUIRED.getMessage(), client.post("/user/loginLog/list").getString("errMsg"));
		// the ended session can't be taken up again
		assertEquals(300, client.post("/tokenValidate", "accessToken", token).getIntValue("errCode"));
	}

	@Test
	void settingsAndLicence() throws Exception {
		WikiClient admin = client().loginAdmin();
		JSONObject keys = admin.post("/system/config/createRsaKey").getJSONObject("data");
		assertNotNull(keys.getString("publicKey"));
		JSONObject edit = admin.post("/system/config/getEditConfig").getJSONObject("data");
		JSONObject systemSetting = edit.getJSONObject("systemSetting");
		systemSetting.put("openRsaPublicKey", keys.getString("publicKey"));
		assertEquals(200, admin.post("/system/config/updateConfig", "systemSetting", systemSetting.toJSONString()).getIntValue("errCode"));
		// The stored key is read back from getEditConfig and must equal the one created.
		assertEquals(keys.getString("publicKey"), admin.post("/system/config/getEditConfig").getJSONObject("data")
				.getJSONObject("systemSetting").getString("openRsaPublicKey"));

		// with open keys configured, a live session token can be adopted as a cookie by another client
		WikiClient other = client();
		// The other client sends the admin's accessToken to tokenValidate and can then call a
		// login-only endpoint.
		JSONObject adopted = other.post("/tokenValidate", "accessToken", admin.cookie("accessToken"));
		assertEquals(200, adopted.getIntValue("errCode"), adopted.toString());
		assertEquals(200, other.post("/user/loginLog/list", "pageNum", 1, "pageSize", 20).getIntValue("errCode"));

		// A new client() can read these two settings endpoints.
		assertEquals(200, client().post("/system/config/systemSetting").getIntValue("errCode"));
		assertEquals(200, client().post("/system/config/customizedNavigation").getIntValue("errCode"));
		// unlicensed: no licence info, a made-up code is refused, removing keeps it unlicensed
		assertNull(client().post("/system/config/systemAuthInfo").get("data"));
		// A made-up code is refused with AUTH_CODE_INCORRECT.
		assertEquals(ErrorMessage.AUTH_CODE_INCORRECT.getMessage(),
				admin.post("/system/config/saveSystemAuthCode", "authCode", "bWFkZS11cA==").getString("errMsg"));
		assertEquals(200, admin.post("/system/config/deleteSystemAuth").getIntValue("errCode"));
		// Deleting the licence succeeds even when none is installed, and systemAuthInfo stays
		// empty.
		assertNull(admin.post("/system/config/systemAuthInfo").get("data"));
		// settings need SYSTEM_MANAGE
		assertEquals(ErrorMessage.LOGIN_REQUIRED.getMessage(), client().post("/system/config/getEditConfig").getString("errMsg"));
	}
}
