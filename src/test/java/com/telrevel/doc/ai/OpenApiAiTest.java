/*
 * Tests the open API, which takes a form of JSON content plus an RSA signature, and the
 * external-knowledge retrieval endpoint, which takes a per-space bearer key. The signed test
 * creates a key pair, stores the public half in systemSetting.openRsaPublicKey and keeps the
 * private half in the static privateKey, which signed reads. signed therefore works only after
 * that test has set it. Signed forms go out through call, data and rows on a new client() instead
 * of the admin session. post sends raw JSON with an optional Authorization header straight to the
 * embedded server's port.
 */
package com.telrevel.doc.ai;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cn.hutool.core.util.HexUtil;
import cn.hutool.crypto.SecureUtil;
import cn.hutool.crypto.asymmetric.SignAlgorithm;
import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONArray;
import com.alibaba.fastjson2.JSONObject;
import com.telrevel.doc.WikiClient;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.springframework.boot.web.context.WebServerApplicationContext;

/**
 * The signed open API of the AI chat and applications, and the Dify external-knowledge retrieval.
 */
class OpenApiAiTest extends AiTestSupport {
	static final String FACT = "The Tarnwick observatory opens its copper dome to visitors on clear Thursday nights.";
	static final String API = "/openApi/v1/ai/";
	/**
	 * Set by signedCallsChatAndUseApplications and read by signed; it is null until then.
	 */
	static String privateKey;

	@Test
	void signedCallsChatAndUseApplications() throws Exception {
		WikiClient admin = admin();
		JSONObject keys = data(admin, "/system/config/createRsaKey");
		JSONObject systemSetting = data(admin, "/system/config/getEditConfig").getJSONObject("systemSetting");
		systemSetting.put("openRsaPublicKey", keys.getString("publicKey"));
		// updateConfig takes the whole systemSetting as a JSON string, so the edit config is read
		// and changed instead of sending the key alone.
		ok(admin.post("/system/config/updateConfig", "systemSetting", systemSetting.toJSONString()));
		privateKey = keys.getString("privateKey");
		long spaceId = knowledgeBase(admin, "Observatory", FACT);

		// chats/sync returns the whole answer in one response: message holds the text and
		// sourceList the pages it came from.
		JSONObject sync = data(API + "chats/sync", signed("spaceId", spaceId, "question", "When does the Tarnwick observatory open its dome?"));
		assertTrue(sync.getString("message").contains("clear Thursday nights"), sync.toString());
		assertEquals("Observatory", sync.getJSONArray("sourceList").getJSONObject(0).getString("name"));

		// The stream endpoint takes the signed form as a JSON body through post, with no
		// Authorization header, and its body is parsed into events.
		List<JSONObject> stream = events(post(API + "chats/stream", signed("spaceId", spaceId, "question", "What opens on clear Thursday nights?").toJSONString(), null));
		assertTrue(answer(stream).contains("copper dome"), stream.toString());

		// An application in developMode 1 over this space; the signed calls below address it by
		// its uuid.
		String uuid = AppTest.newApp(admin, "developMode", 1, "spaceIds", spaceId).getString("uuid");
		assertEquals(uuid, data(API + "app/detail", signed("appUuid", uuid)).getString("uuid"));
		// Using createChat's errCode check through call, the new chat uuid is read from data.
		String chat = ok(call(API + "app/createChat", signed("appUuid", uuid, "userUuid", "api-user", "userQuestion", "Dome"))).getString("data");
		// appUuid and chatUuid take the place of spaceId, so the application's spaces are
		// searched.
		JSONObject appAnswer = data(API + "chats/sync", signed("appUuid", uuid, "chatUuid", chat, "question", "When does the copper dome open?"));
		assertTrue(appAnswer.getString("message").contains("Thursday"), appAnswer.toString());
		// The chat title is the userQuestion given at createChat.
		assertEquals("Dome", rows(API + "app/chatList", signed("appUuid", uuid, "userUuid", "api-user")).getJSONObject(0).getString("abstractTitle"));
		// The answer is stored after the reply is sent, so the test waits until the first message
		// has one.
		await(() -> rows(API + "app/chatMsgList", signed("chatUuid", chat)).getJSONObject(0).getString("answer") != null);
	}

	@Test
	void difyRetrievesWithASpaceKey() throws Exception {
		WikiClient admin = admin();
		long spaceId = knowledgeBase(admin, "Observatory", FACT);
		// A random key per run, bound to this space by the update call below.
		String key = "dify-" + UUID.randomUUID();
		ok(admin.post("/doc-wiki/ai-third-party-sync/update", "spaceId", spaceId, "apiKey", key));
		JSONObject stored = rows(admin, "/doc-wiki/ai-third-party-sync/list", "spaceId", spaceId).getJSONObject(0);
		// The list shows the key with ***** in it, not as stored.
		assertTrue(stored.getString("apiKey").contains("*****"), stored.toString());

		// knowledge_id is the space id as a string; top_k and score_threshold go in
		// retrieval_setting.
		String query = JSON.toJSONString(Map.of("knowledge_id", String.valueOf(spaceId), "query", "When does the Tarnwick observatory open its copper dome?",
				"retrieval_setting", Map.of("top_k", 2, "score_threshold", 0.3)));
		JSONObject found = JSON.parseObject(post("/openApi/v1/dify/retrieval", query, "Bearer " + key));
		JSONObject record = found.getJSONArray("records").getJSONObject(0);
		assertEquals("Observatory", record.getString("title"));
		// The record's content is FACT in full, as the page holds a single paragraph.
		assertEquals(FACT, record.getString("content"));
		// With no Authorization header the response carries error_code "1001" and not records.
		assertEquals("1001", JSON.parseObject(post("/openApi/v1/dify/retrieval", query, null)).getString("error_code"));
		// another key, or a key removed, finds nothing
		assertTrue(JSON.parseObject(post("/openApi/v1/dify/retrieval", query, "Bearer wrong-key")).getJSONArray("records").isEmpty());
		ok(admin.post("/doc-wiki/ai-third-party-sync/delete", "id", stored.getLongValue("id")));
		JSONObject after = JSON.parseObject(post("/openApi/v1/dify/retrieval", query, "Bearer " + key));
		// Once the key is deleted the request still succeeds with empty records and no error_code,
		// as a wrong key does.
		assertTrue(after.getJSONArray("records").isEmpty());
		assertNull(after.getString("error_code"));
	}

	/** A signed call's form: content is the JSON of the fields and a fresh salt. */
	static JSONObject signed(Object... fields) {
		JSONObject content = new JSONObject(WikiClient.params(fields));
		// A new salt each time makes the content, and so the signature, differ even for identical
		// fields.
		content.put("salt", UUID.randomUUID().toString());
		String json = content.toJSONString();
		// The signature covers the UTF-8 bytes of this exact JSON string, which is why content is
		// sent as a string and not as an object the server would re-serialize.
		String signature = HexUtil.encodeHexStr(SecureUtil.sign(SignAlgorithm.SHA256withRSA, privateKey, null).sign(json.getBytes(StandardCharsets.UTF_8)));
		return new JSONObject(Map.of("content", json, "signature", signature));
	}

	static JSONObject call(String path, JSONObject form) throws Exception {
		// The form travels as two fields, content and signature, on a new client().
		return client().post(path, "content", form.getString("content"), "signature", form.getString("signature"));
	}

	static JSONObject data(String path, JSONObject form) throws Exception {
		return ok(call(path, form)).getJSONObject("data");
	}

	static JSONArray rows(String path, JSONObject form) throws Exception {
		return ok(call(path, form)).getJSONArray("data");
	}

	static String post(String path, String json, String authorization) throws Exception {
		// The port is read from the running web server, as post goes round WikiClient and needs a
		// full URL.
		int port = ((WebServerApplicationContext) context()).getWebServer().getPort();
		HttpRequest.Builder request = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + path))
				.header("Content-Type", "application/json").POST(HttpRequest.BodyPublishers.ofString(json));
		if (authorization != null) {
			request.header("Authorization", authorization);
		}
		// A new HttpClient per call; the body is returned whatever the status, so callers check
		// the JSON.
		return HttpClient.newHttpClient().send(request.build(), HttpResponse.BodyHandlers.ofString()).body();
	}
}
