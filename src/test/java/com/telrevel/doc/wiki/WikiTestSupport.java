/*
 * Shared helpers for the wiki tests: every request goes through call or refusal, which post
 * through the client and either assert success or return the error message. data and rows unwrap
 * the data field as an object or an array. newSpace and newPage build test fixtures with unique
 * names. tree flattens a page tree into indented names for comparison. The open API helpers depend
 * on configureOpenApiKey having stored a private key, since sign reads that shared static field.
 */
package com.telrevel.doc.wiki;

import static org.junit.jupiter.api.Assertions.assertEquals;

import cn.hutool.core.util.HexUtil;
import cn.hutool.crypto.SecureUtil;
import cn.hutool.crypto.asymmetric.SignAlgorithm;
import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONArray;
import com.alibaba.fastjson2.JSONObject;
import com.telrevel.doc.WikiClient;
import com.telrevel.doc.WikiServerTest;
import com.telrevel.doc.enums.ErrorMessage;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Helpers: unique data, spaces and pages made over HTTP, signed open API calls.
 */
abstract class WikiTestSupport extends WikiServerTest {
	/**
	 * Set by configureOpenApiKey and read by sign; shared by all tests in the JVM.
	 */
	private static String openPrivateKey;

	static String unique(String prefix) {
		// The nanoTime suffix keeps names distinct across calls in one run as long as the clock
		// advances between them.
		return prefix + System.nanoTime();
	}

	/**
	 * Random letters, which the search tokenizer keeps as one word.
	 */
	static String word() {
		// A UUID string holds lowercase hex digits and dashes, and every non-letter becomes x, so
		// for example "1b-" becomes "xbx".
		return "w" + UUID.randomUUID().toString().replaceAll("[^a-z]", "x");
	}

	static JSONObject ok(JSONObject result) {
		// errCode 200 marks success; the full response is the failure message.
		assertEquals(200, result.getIntValue("errCode"), result.toString());
		return result;
	}

	/**
	 * A call that must succeed; paths without a leading "/" are under /doc-wiki/.
	 */
	static JSONObject call(WikiClient client, String path, Object... params) throws Exception {
		return ok(client.post(full(path), params));
	}

	static String full(String path) {
		return path.startsWith("/") ? path : "/doc-wiki/" + path;
	}

	static JSONObject data(WikiClient client, String path, Object... params) throws Exception {
		return call(client, path, params).getJSONObject("data");
	}

	static JSONArray rows(WikiClient client, String path, Object... params) throws Exception {
		return call(client, path, params).getJSONArray("data");
	}

	static String msg(ErrorMessage message) {
		return message.getMessage();
	}

	static String refusal(WikiClient client, String path, Object... params) throws Exception {
		// Unlike call, this checks nothing and returns errMsg whatever the outcome.
		return client.post(full(path), params).getString("errMsg");
	}

	static List<Long> ids(JSONArray array, String key) {
		// getLong gives null for an element without the key.
		return array.stream().map(x -> ((JSONObject) x).getLong(key)).toList();
	}

	static List<String> pageTree(WikiClient client, long spaceId) throws Exception {
		return tree(rows(client, "page/list", "spaceId", spaceId));
	}

	static long newSpace(WikiClient client, Object... fields) throws Exception {
		// The name and type 1 come first; the caller's fields are appended after them.
		List<Object> params = new ArrayList<>(List.of("name", unique("space"), "type", 1));
		params.addAll(List.of(fields));
		return data(client, "space/update", params.toArray()).getLongValue("id");
	}

	static long newPage(WikiClient client, long spaceId, long parentId, String name, String content) throws Exception {
		// The preview is sent equal to the content.
		return data(client, "page/update", "spaceId", spaceId, "parentId", parentId, "name", name,
				"editorType", 2, "content", content, "preview", content).getLongValue("id");
	}

	/**
	 * A page tree as names, children indented.
	 */
	static List<String> tree(JSONArray nodes) {
		List<String> names = new ArrayList<>();
		// A null array ends the recursion, so a leaf without children adds nothing; each level
		// adds two spaces, so a grandchild gets four.
		for (int i = 0; nodes != null && i < nodes.size(); i++) {
			JSONObject node = nodes.getJSONObject(i);
			names.add(node.getString("name"));
			tree(node.getJSONArray("children")).forEach(child -> names.add("  " + child));
		}
		return names;
	}

	/**
	 * A key pair from /system/config/createRsaKey, its public half stored in systemSetting (other tests
	 * may store theirs, so call it before signed calls).
	 */
	static synchronized void configureOpenApiKey() throws Exception {
		WikiClient admin = client().loginAdmin();
		JSONObject keys = data(admin, "/system/config/createRsaKey");
		// The current settings are read and posted back whole, with only the public key changed,
		// so other settings survive the update.
		JSONObject systemSetting = admin.post("/system/config/getEditConfig").getJSONObject("data").getJSONObject("systemSetting");
		systemSetting.put("openRsaPublicKey", keys.getString("publicKey"));
		call(admin, "/system/config/updateConfig", "systemSetting", systemSetting.toJSONString());
		// The private key is kept only after the server has accepted the public half.
		openPrivateKey = keys.getString("privateKey");
	}

	static String sign(String content) {
		// SHA256withRSA over the UTF-8 bytes of the exact string sent, hex encoded.
		byte[] signature = SecureUtil.sign(SignAlgorithm.SHA256withRSA, openPrivateKey, null).sign(content.getBytes(StandardCharsets.UTF_8));
		return HexUtil.encodeHexStr(signature);
	}

	/**
	 * A signed open API call: content is the JSON of the given fields plus a fresh salt.
	 */
	static JSONObject openApi(String path, Object... fields) throws Exception {
		JSONObject content = new JSONObject(WikiClient.params(fields));
		// A random salt makes each signed content distinct.
		content.put("salt", UUID.randomUUID().toString());
		String json = JSON.toJSONString(content);
		// The signature covers the same json string that is posted as content.
		return client().post("/openApi/v1" + path, "content", json, "signature", sign(json));
	}

	static JSONObject openData(String path, Object... fields) throws Exception {
		return ok(openApi(path, fields)).getJSONObject("data");
	}

	static JSONArray openRows(String path, Object... fields) throws Exception {
		return ok(openApi(path, fields)).getJSONArray("data");
	}
}
