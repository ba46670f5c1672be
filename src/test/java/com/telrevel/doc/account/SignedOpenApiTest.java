/*
 * Exercises the signed open API through the api() helper and checks what the server refuses: calls
 * with no signature, a mismatched signature or an unknown key, a reused salt, unlicensed logins
 * and an account beyond the cap. A user is inserted straight into user_info with JdbcTemplate,
 * then renamed, checked and moved in and out of a department. Departments are created, nested and
 * deleted with their subtree. An open-API edit to the admin's page leaves a message for the admin
 * that goes from unread to read to deleted.
 */
package com.telrevel.doc.account;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import cn.hutool.crypto.SecureUtil;
import cn.hutool.crypto.asymmetric.KeyType;
import com.alibaba.fastjson2.JSONArray;
import com.alibaba.fastjson2.JSONObject;
import com.telrevel.doc.WikiClient;
import com.telrevel.doc.enums.ErrorMessage;
import com.telrevel.doc.util.SecurityUtil;

import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * The signed open API (key pair from /system/config/createRsaKey): login, users, their departments
 * and departments; unsigned, wrongly signed and replayed calls are refused. And the user messages an
 * edit by someone else leaves.
 */
class SignedOpenApiTest extends AccountTestSupport {

	@BeforeAll
	static void keys() throws Exception {
		setAdminContact(client().loginAdmin());
	}

	private static JSONObject user(long id) throws Exception {
		return api("/openApi/v1/user/search", "userIds", List.of(id)).getJSONArray("data").getJSONObject(0);
	}

	@Test
	void loginAndUsers() throws Exception {
		// a user as a sync would have made it
		String userNo = "open-" + UUID.randomUUID().toString().substring(0, 8);
		// Inserts the row directly with user_status 1 and del_flag 0 and a password hashed by
		// SecurityUtil.md5Salt; the eight-character UUID prefix keeps user_no unique between runs.
		bean(JdbcTemplate.class).update("insert into user_info (user_no, user_name, password, user_status, del_flag) values (?, 'Open', ?, 1, 0)",
				userNo, SecurityUtil.md5Salt("Init@Passw0rd"));

		// the signature stands for the password: the token is a session of that user
		String token = api("/openApi/v1/login", "username", WikiClient.ADMIN).getString("data");
		// The open-API login's token passes /tokenValidate, so it behaves as an ordinary session
		// token.
		ok(client().post("/tokenValidate", "accessToken", token));
		// The inserted user exists but is over the licence, giving the 401 variant; an unknown
		// user number gets the plain password error.
		refused(ErrorMessage.USERNAME_OR_PASSWORD_ERROR_401, api("/openApi/v1/login", "username", userNo));
		refused(ErrorMessage.USERNAME_OR_PASSWORD_ERROR, api("/openApi/v1/login", "username", "x" + userNo));

		long userId = api("/openApi/v1/user/search", "userNos", List.of(userNo)).getJSONArray("data")
				.getJSONObject(0).getLongValue("id");
		ok(api("/openApi/v1/user/update", "id", userId, "userName", "Renamed"));
		// The admin's e-mail is already taken, so it cannot be set on this user.
		refused(ErrorMessage.EMAIL_ACCOUNT_EXISTS, api("/openApi/v1/user/update", "id", userId, "email", ADMIN_EMAIL));
		WikiClient admin = client().loginAdmin();
		JSONObject ssoLogin = editConfig(admin, "ssoLogin");
		// passwdStrength 2 is in force only around the weak-password check and is put back in
		// finally.
		updateConfig(admin, "ssoLogin", json("passwdStrength", 2));
		try {
			refused(ErrorMessage.PASSWORD_FORMAT_ERROR_8, api("/openApi/v1/user/update", "id", userId, "password", "weakpass"));
		} finally {
			updateConfig(admin, "ssoLogin", ssoLogin);
		}
		// unlicensed no account can be added: the admin and the open-API user fill the cap
		assertEquals(ErrorMessage.MAX_ACCOUNTS_REACHED.getMessage().replace("{0}", "1"), api("/openApi/v1/user/update", "userNo", userNo + "-2",
				"userName", "Two", "password", "Strong@Passw0rd").getString("errMsg"));

		long deptId = api("/openApi/v1/dept/update", "departmentName", "Open " + userNo).getJSONObject("data").getLongValue("id");
		api("/openApi/v1/user/addDept", "userIds", List.of(userId), "departmentId", deptId);
		assertEquals("Renamed", user(userId).getString("userName"));
		assertEquals("Open " + userNo, user(userId).getJSONArray("departmentList").getJSONObject(0).getString("departmentName"));
		api("/openApi/v1/user/removeDept", "userId", userId, "departmentId", deptId);
		// After removal the user's departmentList is null, not an empty array.
		assertNull(user(userId).getJSONArray("departmentList"));
	}

	@Test
	void departments() throws Exception {
		String tag = UUID.randomUUID().toString().substring(0, 8);
		long parent = api("/openApi/v1/dept/update", "departmentName", "OP " + tag).getJSONObject("data").getLongValue("id");
		long child = api("/openApi/v1/dept/update", "departmentName", "OC " + tag).getJSONObject("data").getLongValue("id");
		api("/openApi/v1/dept/update", "id", child, "departmentName", "OC2 " + tag, "departmentDesc", "d");
		// After the move, the child is found among the parent's children in the tree below.
		api("/openApi/v1/dept/move", "id", child, "targetId", parent, "targetType", 1);
		JSONArray tree = api("/openApi/v1/dept/list").getJSONArray("data");
		// The list reports departmentDesc as nodeDesc, and the rename to OC2 took effect.
		assertEquals("d", find(find(tree, "OP " + tag).getJSONArray("children"), "OC2 " + tag).getString("nodeDesc"));
		ok(api("/openApi/v1/dept/delete", "id", parent));
		tree = api("/openApi/v1/dept/list").getJSONArray("data");
		assertNull(find(tree, "OC2 " + tag), "the subtree goes with it");
	}

	@Test
	void signatureChecks() throws Exception {
		// The random salt makes this content unique; the server accepts each salt only once, so it
		// can succeed a single time.
		String content = json("userNos", List.of(WikiClient.ADMIN), "salt", UUID.randomUUID().toString()).toJSONString();
		WikiClient caller = client();
		String path = "/openApi/v1/user/search";
		// Content without any signature is refused as empty content.
		refused(ErrorMessage.REQUEST_CONTENT_EMPTY, caller.post(path, "content", content));
		// A signature over the content plus one space does not match it.
		refused(ErrorMessage.SHA256_MISMATCH, caller.post(path, "content", content, "signature", sign(content + " ")));
		// A valid signature with an unknown key is refused for lack of permission.
		refused(ErrorMessage.NO_PERMISSION_FOR_API, caller.post(path, "key", "unknown", "content", content, "signature", sign(content)));
		// the other accepted form: the content's sha256 encrypted with the private key
		String encrypt = SecureUtil.rsa(openApiPrivateKey, null).encryptBase64(SecureUtil.sha256(content), KeyType.PrivateKey);
		// This accepted call uses up the salt.
		assertEquals(WikiClient.ADMIN, caller.post(path, "content", content, "encrypt", encrypt).getJSONArray("data").getJSONObject(0).getString("userNo"));
		// each salt is accepted once
		refused(ErrorMessage.SALT_VALUE_DUPLICATE, caller.post(path, "content", content, "signature", sign(content)));
	}

	/**
	 * Scans only the first 50 messages for one about the page; null when none is there.
	 */
	private static JSONObject message(WikiClient admin, long pageId) throws Exception {
		JSONArray messages = admin.post("/user/message/list", "pageNum", 1, "pageSize", 50).getJSONArray("data");
		return messages.stream().map(m -> (JSONObject) m).filter(m -> m.getLongValue("pageId") == pageId).findFirst().orElse(null);
	}

	/**
	 * Messages: the open-API caller is another user, who edits the admin's page.
	 */
	@Test
	void pageEditedBySomeoneElse() throws Exception {
		WikiClient admin = client().loginAdmin();
		String name = "Page " + UUID.randomUUID().toString().substring(0, 8);
		JSONObject space = admin.post("/doc-wiki/space/update", "name", "Space of " + name).getJSONObject("data");
		JSONObject page = admin.post("/doc-wiki/page/update", "spaceId", space.getLongValue("id"), "name", name, "content", "first").getJSONObject("data");
		long pageId = page.getLongValue("id");
		// refresh returns the admin's unread message count.
		long unread = admin.post("/user/message/refresh").getLongValue("data");

		JSONObject edited = api("/openApi/v1/space/page/update", "id", pageId, "spaceId", space.getLongValue("id"), "content", "second");
		ok(edited);
		assertEquals(unread + 1, admin.post("/user/message/refresh").getLongValue("data"));
		JSONObject message = message(admin, pageId);
		// msgStatus reads 0 before reading, 1 after /read and 2 after /delete, and the deleted
		// message is still listed.
		assertEquals(0, message.getIntValue("msgStatus"));
		// The message names the page and gives sys-open-api as the editor.
		assertEquals(ErrorMessage.MSG_PAGE_UPDATE.getMessage().replace("{0}", name).replace("{1}", "sys-open-api"), message.getString("msgContent"));

		ok(admin.post("/user/message/read", "ids", message.getString("id")));
		assertEquals(unread, admin.post("/user/message/refresh").getLongValue("data"));
		assertEquals(1, message(admin, pageId).getIntValue("msgStatus"));
		ok(admin.post("/user/message/delete", "ids", message.getString("id")));
		assertEquals(2, message(admin, pageId).getIntValue("msgStatus"));

		// the admin's own edits notify nobody
		admin.post("/doc-wiki/page/update", "id", pageId, "spaceId", space.getLongValue("id"), "content", "third");
		assertEquals(unread, admin.post("/user/message/refresh").getLongValue("data"));
		// Listing messages without a session is refused as login required.
		refused(ErrorMessage.LOGIN_REQUIRED, client().post("/user/message/list", "pageNum", 1, "pageSize", 10));
	}
}
