/*
 * Shared helpers for the AI tests. admin() logs in and, on its first call, saves AI settings aimed
 * at the host given by the stubs.address property, then turns AI on in the wiki settings. Spaces
 * are created with one page, their knowledge base is enabled, and the helper polls until the sync
 * finishes. Chat answers come from the SSE stream endpoint, whose data: lines are parsed into JSON
 * events and joined into the answer text.
 */
package com.telrevel.doc.ai;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONArray;
import com.alibaba.fastjson2.JSONObject;
import com.telrevel.doc.WikiClient;
import com.telrevel.doc.WikiServerTest;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.stream.Collectors;

/**
 * AI settings pointed at the stand-ins (LlmStub's plain-HTTP routes, MilvusStub), spaces with a
 * knowledge base, and the SSE web chat.
 */
abstract class AiTestSupport extends WikiServerTest {
	/**
	 * Host of the LLM and Milvus servers; loopback unless -Dstubs.address is set.
	 */
	static final String STUBS = System.getProperty("stubs.address", "127.0.0.1");
	static final String LLM = "http://" + STUBS + ":8000/v1";
	/**
	 * Set once admin() has saved the settings; read and written only inside the synchronized
	 * admin().
	 */
	private static boolean configured;

	static String unique(String prefix) {
		return prefix + UUID.randomUUID().toString().substring(0, 8);
	}

	/**
	 * Asserts errCode 200, showing the whole response on failure, and returns it for chaining.
	 */
	static JSONObject ok(JSONObject result) {
		assertEquals(200, result.getIntValue("errCode"), String.valueOf(result));
		return result;
	}

	static JSONObject data(WikiClient client, String path, Object... params) throws Exception {
		return ok(client.post(path, params)).getJSONObject("data");
	}

	static JSONArray rows(WikiClient client, String path, Object... params) throws Exception {
		return ok(client.post(path, params)).getJSONArray("data");
	}

	/**
	 * synchronized so that tests running in parallel save the settings only once; later calls just
	 * log in.
	 */
	static synchronized WikiClient admin() throws Exception {
		WikiClient admin = client().loginAdmin();
		if (!configured) {
			ok(saveAiSetting(admin, aiSetting()));
			wikiSetting(admin, "aiLimitRange1", 0, "aiLimitRange2", 0);
			configured = true;
		}
		return admin;
	}

	/**
	 * OpenAI-compatible chat and embeddings, vLLM rerank (off) and Milvus on the stand-ins; then the fields given.
	 */
	static JSONObject aiSetting(Object... fields) {
		JSONObject setting = new JSONObject(WikiClient.params("milvusHost", STUBS, "milvusPort", 19530,
				"chatProduct", "openai", "chatOpenaiUrl", LLM + "/chat/completions", "chatOpenaiApiSecret", "sk-chat", "chatOpenaiModel", "gpt-4o-mini",
				"vectorProduct", "openai", "vectorOpenaiUrl", LLM + "/embeddings", "vectorOpenaiApiSecret", "sk-vector", "vectorOpenaiModel", "text-embedding-3-small",
				"rerankProduct", "vllm", "rerankVllmUrl", LLM + "/rerank", "rerankVllmSecret", "sk-rerank", "rerankVllmModel", "bge-reranker",
				"enableRerank", false, "enableDeepThink", false, "searchMode", "mix", "searchNum", 3, "searchScore", 0.3, "historyChatNum", 3, "segmentCharacter", 100));
		// The given fields override the defaults because putAll runs last; for example
		// aiSetting("enableRerank", true) turns rerank on.
		setting.putAll(WikiClient.params(fields));
		return setting;
	}

	static JSONObject saveAiSetting(WikiClient admin, JSONObject aiSetting) throws Exception {
		return admin.post("/system/config/updateConfig", "aiSetting", aiSetting.toJSONString());
	}

	static void wikiSetting(WikiClient admin, Object... fields) throws Exception {
		// Reads the current wikiSetting first so fields not named here keep their values; the AI
		// switches go in next and the caller's fields last, so those win on a clash.
		JSONObject wikiSetting = data(admin, "/system/config/getEditConfig").getJSONObject("wikiSetting");
		wikiSetting.putAll(WikiClient.params("aiProduct", "local", "aiInternalEnable", true, "aiShareEnable", true));
		wikiSetting.putAll(WikiClient.params(fields));
		ok(admin.post("/system/config/updateConfig", "wikiSetting", wikiSetting.toJSONString()));
	}

	static JSONObject newSpace(WikiClient admin) throws Exception {
		return data(admin, "/doc-wiki/space/update", "name", unique("AI space "), "type", 1);
	}

	static long newPage(WikiClient admin, long spaceId, String name, String content) throws Exception {
		// parentId 0 puts the page at the top of the space, and content doubles as the preview.
		return data(admin, "/doc-wiki/page/update", "spaceId", spaceId, "parentId", 0, "name", name,
				"editorType", 2, "content", content, "preview", content).getLongValue("id");
	}

	/**
	 * A space holding the page, its knowledge base on and synced.
	 */
	static long knowledgeBase(WikiClient admin, String pageName, String content) throws Exception {
		long spaceId = newSpace(admin).getLongValue("id");
		newPage(admin, spaceId, pageName, content);
		enable(admin, spaceId);
		return spaceId;
	}

	static void enable(WikiClient admin, long spaceId) throws Exception {
		ok(admin.post("/doc-wiki/space/aiSyncEnable", "id", spaceId, "aiSyncEnable", 1));
		// Sync counts as done only when the status is no longer synchronizing and a knowledge-base
		// id has been assigned.
		await(() -> {
			JSONObject status = data(admin, "/doc-wiki/space/aiSearchSyncStatus", "id", spaceId);
			return !status.getBooleanValue("synchronizing") && status.getString("aiKbId") != null;
		});
	}

	static void await(Callable<Boolean> condition) throws Exception {
		// Polls every 200 ms until the condition holds or 120 s pass; an exception from the
		// condition ends the wait at once.
		for (long end = System.currentTimeMillis() + 120_000; !condition.call(); Thread.sleep(200)) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("condition not met in 120 s");
			}
		}
	}

	/**
	 * GET /doc-wiki/open-api/ai/chats/stream with a fresh token unless one is given: the SSE events.
	 */
	static List<JSONObject> chatStream(WikiClient client, Object... params) throws Exception {
		List<Object> all = new ArrayList<>(Arrays.asList(params));
		// Without a given token each call gets a random one, so separate calls never share a
		// token.
		if (!all.contains("token")) {
			all.addAll(List.of("token", UUID.randomUUID().toString()));
		}
		StringBuilder query = new StringBuilder();
		// Params are key/value pairs: keys are appended as given and values URL-encoded, so
		// ("question", "a b") gives ?question=a+b followed by &token=...; an odd count throws on
		// the missing last value.
		for (int i = 0; i < all.size(); i += 2) {
			query.append(i == 0 ? "?" : "&").append(all.get(i)).append('=').append(URLEncoder.encode(String.valueOf(all.get(i + 1)), StandardCharsets.UTF_8));
		}
		return events(new String(client.send("GET", "/doc-wiki/open-api/ai/chats/stream" + query, null).body(), StandardCharsets.UTF_8));
	}

	static List<JSONObject> events(String body) {
		// Keeps only SSE data: lines and parses what follows the five-character prefix; other SSE
		// fields and blank lines are dropped.
		return Arrays.stream(body.split("\n")).filter(l -> l.startsWith("data:")).map(l -> JSON.parseObject(l.substring(5))).collect(Collectors.toList());
	}

	static String answer(List<JSONObject> events) {
		// Joins the message of every response event in stream order, so the streamed pieces form
		// the whole answer.
		return events.stream().filter(e -> "response".equals(e.getString("type"))).map(e -> e.getString("message")).collect(Collectors.joining());
	}

	static JSONObject completion(List<JSONObject> events) {
		// Takes the last event, the one that closes the stream; throws on an empty list.
		return events.get(events.size() - 1);
	}

	static String answer(WikiClient client, Object... params) throws Exception {
		return answer(chatStream(client, params));
	}
}
