/*
 * Exercises the department endpoints and the external org syncs against the live server and its
 * stub providers. Class setup gives the admin the e-mail and mobile those stubs know, so a sync
 * links the admin instead of creating a copy. Each sync waits for the background job to finish
 * before the tree is read or users are searched through the open API. The database is shared by
 * the whole run, so the tree test tags its names with a random suffix and the LDAP test restores
 * the login settings.
 */
package com.telrevel.doc.account;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson2.JSONObject;
import com.telrevel.doc.WikiClient;
import com.telrevel.doc.enums.ErrorMessage;
import com.telrevel.doc.x.task.ThirdPartyOrgSyncTask;
import com.telrevel.stubs.DingTalkStub;
import com.telrevel.stubs.FeishuStub;
import com.telrevel.stubs.WeComStub;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The department tree (add, list, detail, search, update, move into/before/after, delete a subtree),
 * and departments and users arriving from WeCom, DingTalk and Feishu (the stand-ins) and LDAP (an
 * in-memory directory) through /department/syncExternal and the daily job.
 */
class DepartmentTest extends AccountTestSupport {
	/**
	 * The initial password every synced account receives; it is also used to show that such
	 * accounts still cannot log in.
	 */
	private static final String PASSWORD = "Init@Passw0rd";

	@BeforeAll
	static void admin() throws Exception {
		setAdminContact(client().loginAdmin());
	}

	private static JSONObject sync(WikiClient admin, Object... params) throws Exception {
		// The returned answer is the one for starting the sync; awaitSync then blocks until the
		// progress status clears, so the answer says only whether the start was accepted.
		JSONObject result = admin.post("/department/syncExternal", params);
		awaitSync(admin);
		return result;
	}

	private static Map<String, JSONObject> byUserNo(String... userNos) throws Exception {
		// Users the search does not return are absent, so get gives null for them; two users with
		// the same userNo would make toMap throw.
		return users(userNos).stream().map(u -> (JSONObject) u).collect(Collectors.toMap(u -> u.getString("userNo"), u -> u));
	}

	private static List<String> names(JSONObject node, String list, String key) {
		return node.getJSONArray(list).stream().map(d -> ((JSONObject) d).getString(key)).collect(Collectors.toList());
	}

	private static long add(WikiClient admin, String name, Long parentId) throws Exception {
		// An empty parentId makes a top-level department; ok fails the test unless errCode is 200,
		// and the new id is read from data.
		return ok(admin.post("/department/add", "departmentName", name, "parentId", parentId == null ? "" : parentId)).getJSONObject("data").getLongValue("id");
	}

	private static List<String> depts(JSONObject user) {
		return names(user, "departmentList", "departmentName");
	}

	private static List<String> children(WikiClient admin, String name) throws Exception {
		// Throws NullPointerException when no department of that name is in the tree.
		return names(department(admin, name), "children", "nodeName");
	}

	@Test
	void departmentTree() throws Exception {
		WikiClient admin = client().loginAdmin();
		// Eight random characters keep these names unique, since departments from other tests of
		// the run stay in the same database.
		String tag = UUID.randomUUID().toString().substring(0, 8);
		String top = "Dept " + tag;
		long topId = add(admin, top, null);
		long a = add(admin, "A " + tag, topId);
		long b = add(admin, "B " + tag, topId);
		long c = add(admin, "C " + tag, topId);
		// The first node of the list is the root, whose nodeId is 0.
		assertEquals(0L, admin.post("/department/list").getJSONArray("data").getJSONObject(0).getLongValue("nodeId"));
		assertEquals(List.of("A " + tag, "B " + tag, "C " + tag), children(admin, top));

		assertEquals(topId, admin.post("/department/detail", "id", b).getJSONObject("data").getLongValue("parentId"));
		ok(admin.post("/department/update", "id", b, "departmentName", "Bee " + tag, "departmentDesc", "the bees"));
		assertEquals("the bees", admin.post("/department/detail", "id", b).getJSONObject("data").getString("nodeDesc"));

		// The search matches the tag but leaves out the excluded top and A, so only C and the
		// renamed Bee come back.
		assertEquals(List.of("C " + tag, "Bee " + tag), names(admin.post("/department/wiki/transfer/search", "search", tag,
				"excludeIds", topId + "," + a), "data", "departmentName"));

		// C before A, then A after Bee, then Bee into A
		ok(admin.post("/department/changeParent", "id", c, "targetId", a, "targetType", 2));
		assertEquals(List.of("C " + tag, "A " + tag, "Bee " + tag), children(admin, top));
		// targetType 3 places A after Bee, giving C, Bee, A.
		ok(admin.post("/department/changeParent", "id", a, "targetId", b, "targetType", 3));
		assertEquals(List.of("C " + tag, "Bee " + tag, "A " + tag), children(admin, top));
		// targetType 1 moves Bee into A, leaving C and A under the top and Bee as A's only child.
		ok(admin.post("/department/changeParent", "id", b, "targetId", a, "targetType", 1));
		assertEquals(List.of("C " + tag, "A " + tag), children(admin, top));
		assertEquals(List.of("Bee " + tag), children(admin, "A " + tag));

		// deleting A takes its subtree with it
		ok(admin.post("/department/delete", "id", a));
		assertEquals(List.of("C " + tag), children(admin, top));
		// Bee was inside A, so it is gone from the whole tree, not only from under the top.
		assertNull(department(admin, "Bee " + tag));
		refused(ErrorMessage.DEPT_NAME_EMPTY, admin.post("/department/add", "departmentName", " "));
		refused(ErrorMessage.LOGIN_REQUIRED, client().post("/department/add", "departmentName", "x"));
	}

	@Test
	void weComSync() throws Exception {
		WikiClient admin = client().loginAdmin();
		ok(sync(admin, "syncSource", "wx", "wxCorpid", WeComStub.CORP_ID, "wxCorpsecret", "wx-secret", "initialPassword", PASSWORD));
		assertEquals(List.of("WX Backend"), children(admin, "WX Engineering"));

		Map<String, JSONObject> users = byUserNo("wx.zhang", "wx.li", "wx.wang", "wx.gone");
		assertEquals(List.of("WX Engineering"), depts(users.get("wx.zhang")));
		assertEquals(List.of("WX Backend"), depts(users.get("wx.li")));
		assertEquals(0, users.get("wx.wang").getIntValue("userStatus"), "not activated in WeCom");
		assertNull(users.get("wx.gone"), "members who left are not created");
		// the admin, a member by e-mail, is linked to the department rather than created again
		JSONObject self = api("/openApi/v1/user/search", "userIds", List.of(1)).getJSONArray("data").getJSONObject(0);
		assertTrue(depts(self).contains("WX Engineering"));
		// synced users exist, but unlicensed only the admin may log in
		refused(ErrorMessage.USERNAME_OR_PASSWORD_ERROR_401, client().login("wx.zhang", PASSWORD));
	}

	@Test
	void dingTalkSync() throws Exception {
		WikiClient admin = client().loginAdmin();
		sync(admin, "syncSource", "dingding", "appKey", DingTalkStub.APP_KEY, "appSecret", "dt-secret", "initialPassword", PASSWORD);
		assertEquals(List.of("DT Platform"), children(admin, "DT Research"));
		Map<String, JSONObject> users = byUserNo("dt.chen", "dt.zhou");
		assertEquals("chen.jing@dt.telrevel.example", users.get("dt.chen").getString("email"), "the org e-mail first");
		assertEquals(List.of("DT Platform"), depts(users.get("dt.zhou")));
	}

	@Test
	void feishuSyncAndDailySync() throws Exception {
		WikiClient admin = client().loginAdmin();
		sync(admin, "syncSource", "feishu", "appKey", FeishuStub.APP_ID, "appSecret", "fs-secret", "initialPassword", PASSWORD, "dailySync", 1);
		assertEquals(List.of("FS UX"), children(admin, "FS Design"));
		Map<String, JSONObject> users = byUserNo("fs.wu", "fs.zheng");
		assertEquals("wu.gang@fs.telrevel.example", users.get("fs.wu").getString("email"));
		assertEquals(List.of("FS Operations"), depts(users.get("fs.zheng")));
		assertEquals(1, users.get("fs.zheng").getIntValue("userStatus"));

		// the daily job runs the saved sync again: a department removed here comes back
		long operations = department(admin, "FS Operations").getLongValue("nodeId");
		// The delete answer is not checked; the assertion below proves the department left the
		// tree.
		admin.post("/department/delete", "id", operations);
		assertNull(department(admin, "FS Operations"));
		// Calls the job's method directly instead of waiting for its schedule, then waits as for a
		// manual sync.
		bean(ThirdPartyOrgSyncTask.class).syncOrganization();
		awaitSync(admin);
		// A recreated department gets a new id, so a different nodeId shows that the job rebuilt
		// it.
		assertNotEquals(operations, department(admin, "FS Operations").getLongValue("nodeId"));
	}

	@Test
	void emptySourceAndLdapSync() throws Exception {
		WikiClient admin = client().loginAdmin();
		// The tree is compared as raw JSON text, so any added, removed or reordered node fails the
		// check.
		String before = admin.post("/department/list").getString("data");
		ok(sync(admin, "syncSource", "dingding", "appKey", "ding-empty", "appSecret", "x"));
		assertEquals(before, admin.post("/department/list").getString("data"), "an app without an organisation adds nothing");

		// While LDAP login is still off, an LDAP sync is refused outright.
		refused(ErrorMessage.LDAP_NOT_ENABLED, admin.post("/department/syncExternal", "syncSource", "ldap"));
		// The current single-sign-on settings are kept so the finally block can restore them for
		// later tests.
		JSONObject ssoLogin = editConfig(admin, "ssoLogin");
		updateConfig(admin, "ssoLogin", ldapLogin());
		try {
			sync(admin, "syncSource", "ldap");
			Map<String, JSONObject> users = byUserNo("ldap.zhou", "ldap.he", "ldap.admin");
			assertEquals("zhou.jie@ldap.telrevel.example", users.get("ldap.zhou").getString("email"));
			assertNotNull(users.get("ldap.he"));
			// ldap.admin has the admin account's e-mail, so no user with that userNo is created.
			assertNull(users.get("ldap.admin"), "the admin is matched by e-mail");
		} finally {
			updateConfig(admin, "ssoLogin", ssoLogin);
		}
	}
}
