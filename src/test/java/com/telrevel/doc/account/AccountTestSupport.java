package com.telrevel.doc.account;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cn.hutool.crypto.SecureUtil;
import cn.hutool.crypto.asymmetric.SignAlgorithm;
import com.alibaba.fastjson2.JSONArray;
import com.alibaba.fastjson2.JSONObject;
import com.telrevel.doc.WikiClient;
import com.telrevel.doc.WikiServerTest;
import com.telrevel.doc.enums.ErrorMessage;
import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;

import java.net.InetAddress;
import java.util.UUID;

import org.springframework.jdbc.core.JdbcTemplate;

/**
 * What the account tests share: the admin's contact, signed open-API calls, settings, the LDAP directory.
 */
abstract class AccountTestSupport extends WikiServerTest {
	/** The admin's e-mail and mobile, which a member of each stand-in's directory has. */
	static final String ADMIN_EMAIL = "admin@telrevel.example";
	static final String ADMIN_PHONE = "13800000000";
	static final String LDAP_BASE = "dc=telrevel,dc=example";
	static final String LDAP_USER_PASSWORD = "Ldap@2024pass";

	static String openApiPrivateKey;
	private static InMemoryDirectoryServer ldap;

	/** Makes an open-API key pair and stores its public key in the settings, as an admin does. */
	static void createOpenApiKey(WikiClient admin) throws Exception {
		JSONObject keys = admin.post("/system/config/createRsaKey").getJSONObject("data");
		JSONObject systemSetting = admin.post("/system/config/getEditConfig").getJSONObject("data").getJSONObject("systemSetting");
		systemSetting.put("openRsaPublicKey", keys.getString("publicKey"));
		updateConfig(admin, "systemSetting", systemSetting);
		openApiPrivateKey = keys.getString("privateKey");
	}

	/** A signed open-API call: a fresh salt, the content signed SHA256withRSA (hex). */
	static JSONObject openApi(String path, JSONObject content) throws Exception {
		String json = content.fluentPut("salt", UUID.randomUUID().toString()).toJSONString();
		return client().post(path, "content", json, "signature", sign(json));
	}

	static JSONObject api(String path, Object... keyValues) throws Exception {
		return openApi(path, json(keyValues));
	}

	static JSONObject json(Object... keyValues) {
		return new JSONObject(WikiClient.params(keyValues));
	}

	static String sign(String content) {
		return SecureUtil.sign(SignAlgorithm.SHA256withRSA, openApiPrivateKey, null).signHex(content);
	}

	/**
	 * Gives the admin the e-mail and mobile the stand-ins know (through the open API), taking them from an
	 * account an earlier org sync of another test may have made with them.
	 */
	static void setAdminContact(WikiClient admin) throws Exception {
		bean(JdbcTemplate.class).update("update user_info set email = null, phone = null where id <> 1 and (email = ? or phone = ?)",
				ADMIN_EMAIL, ADMIN_PHONE);
		createOpenApiKey(admin);
		ok(api("/openApi/v1/user/update", "id", 1, "email", ADMIN_EMAIL, "phone", ADMIN_PHONE));
	}

	static JSONObject ok(JSONObject result) {
		assertEquals(200, result.getIntValue("errCode"), result.toString());
		return result;
	}

	static void refused(ErrorMessage expected, JSONObject result) {
		assertEquals(expected.getMessage(), result.getString("errMsg"), result.toString());
	}

	/** A warning whose message starts with the text before the message's {0}. */
	static void startsWith(ErrorMessage expected, JSONObject result) {
		assertTrue(result.getString("errMsg").startsWith(expected.getMessage().replace("{0}", "")), result.toString());
	}

	static void updateConfig(WikiClient admin, String section, JSONObject value) throws Exception {
		ok(admin.post("/system/config/updateConfig", section, value.toJSONString()));
	}

	static JSONObject editConfig(WikiClient admin, String section) throws Exception {
		return admin.post("/system/config/getEditConfig").getJSONObject("data").getJSONObject(section);
	}

	/** The login settings for the in-memory directory (started on first use), LDAP login on. */
	static synchronized JSONObject ldapLogin() throws Exception {
		if (ldap == null) {
			InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig(LDAP_BASE);
			config.addAdditionalBindCredentials("cn=admin," + LDAP_BASE, "ldap-secret");
			config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", InetAddress.getLoopbackAddress(), 0, null));
			ldap = new InMemoryDirectoryServer(config);
			ldap.add("dn: " + LDAP_BASE, "objectClass: top", "objectClass: domain", "dc: telrevel");
			ldap.add("dn: ou=people," + LDAP_BASE, "objectClass: top", "objectClass: organizationalUnit", "ou: people");
			person("ldap.admin", "Admin", ADMIN_EMAIL);
			person("ldap.zhou", "Zhou", "zhou.jie@ldap.telrevel.example");
			person("ldap.he", "He", "he.ping@ldap.telrevel.example");
			ldap.startListening();
		}
		return json("loginType", "ldap", "ldapType", 1, "ldapUrls", "ldap://127.0.0.1:" + ldap.getListenPort(), "ldapBase", LDAP_BASE,
				"ldapUsername", "cn=admin," + LDAP_BASE, "ldapPassword", "ldap-secret");
	}

	private static void person(String uid, String name, String mail) throws Exception {
		ldap.add("dn: uid=" + uid + ",ou=people," + LDAP_BASE, "objectClass: person", "objectClass: organizationalPerson",
				"objectClass: inetOrgPerson", "uid: " + uid, "cn: " + name, "sn: " + name,
				"displayName: " + name, "mail: " + mail, "userPassword: " + LDAP_USER_PASSWORD);
	}

	/** Waits until the org sync just started has finished (its progress is gone). */
	static void awaitSync(WikiClient admin) throws Exception {
		Thread.sleep(300);
		for (int i = 0; i < 150 && admin.post("/department/syncExternal/status").get("data") != null; i++) {
			Thread.sleep(200);
		}
	}

	/** The department named so in the tree of /department/list, or null. */
	static JSONObject department(WikiClient admin, String name) throws Exception {
		return find(admin.post("/department/list").getJSONArray("data"), name);
	}

	static JSONObject find(JSONArray nodes, String name) {
		for (int i = 0; nodes != null && i < nodes.size(); i++) {
			JSONObject node = nodes.getJSONObject(i);
			JSONObject found = name.equals(node.getString("nodeName")) ? node : find(node.getJSONArray("children"), name);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	/** The users with these user numbers, with their departments, through the open API. */
	static JSONArray users(String... userNos) throws Exception {
		return api("/openApi/v1/user/search", "userNos", userNos).getJSONArray("data");
	}
}
