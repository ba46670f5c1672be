package com.telrevel.doc.bots;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.fail;

import com.alibaba.fastjson2.JSONObject;
import com.telrevel.doc.WikiClient;
import com.telrevel.doc.WikiServerTest;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.function.Predicate;
import java.util.function.Supplier;

import org.springframework.boot.web.context.WebServerApplicationContext;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * Helpers for the chat-bot tests: the AI answering from the wiki through the stand-ins, a space with
 * one indexed page, bot configs saved through HTTP, and waiting for the asynchronous answers.
 */
abstract class BotTestSupport extends WikiServerTest {
	static final String STUBS = System.getProperty("stubs.address", "127.0.0.1");
	/**
	 * The page every bot space holds, and the words of it the stand-in model quotes back.
	 */
	static final String PAGE = "Each employee gets twenty five days of paid holiday per year. Requests go to the team lead.";
	static final String FACT = "twenty five days of paid holiday";
	static final String QUESTION = "How many days of paid holiday per year?";

	static String unique(String prefix) {
		return prefix + System.nanoTime();
	}

	static JSONObject ok(JSONObject result) {
		assertEquals(200, result.getIntValue("errCode"), result.toString());
		return result;
	}

	static String url(String path) {
		return "http://127.0.0.1:" + ((WebServerApplicationContext) context()).getWebServer().getPort() + path;
	}

	/**
	 * A space whose knowledge base holds {@link #PAGE}, the AI answering through the LLM and Milvus
	 * stand-ins (the settings, as the AI tests set them, are saved only where they differ).
	 */
	static long knowledgeSpace(WikiClient admin) throws Exception {
		JSONObject config = ok(admin.post("/system/config/getEditConfig")).getJSONObject("data");
		JSONObject ai = config.getJSONObject("aiSetting");
		JSONObject wanted = new JSONObject().fluentPut("milvusHost", STUBS).fluentPut("milvusPort", 19530)
				.fluentPut("chatProduct", "openai").fluentPut("chatOpenaiUrl", "http://" + STUBS + ":8000/v1/chat/completions")
				.fluentPut("chatOpenaiModel", "gpt-4o-mini").fluentPut("vectorProduct", "openai")
				.fluentPut("vectorOpenaiUrl", "http://" + STUBS + ":8000/v1/embeddings").fluentPut("vectorOpenaiModel", "text-embedding-3-small");
		if (wanted.entrySet().stream().anyMatch(e -> !Objects.equals(String.valueOf(e.getValue()), String.valueOf(ai.get(e.getKey()))))) {
			ai.putAll(wanted);
			ai.put("chatOpenaiApiSecret", "sk-chat");
			ai.put("vectorOpenaiApiSecret", "sk-vector");
			ok(admin.post("/system/config/updateConfig", "aiSetting", ai.toJSONString()));
		}
		JSONObject wiki = config.getJSONObject("wikiSetting");
		if (!"local".equals(wiki.getString("aiProduct")) || !wiki.getBooleanValue("aiShareEnable") || !wiki.getBooleanValue("aiInternalEnable")
				|| wiki.getIntValue("aiLimitRange1") > 0 || wiki.getIntValue("aiLimitRange2") > 0) {
			wiki.fluentPut("aiProduct", "local").fluentPut("aiShareEnable", true).fluentPut("aiInternalEnable", true)
					.fluentPut("aiLimitRange1", 0).fluentPut("aiLimitRange2", 0);
			ok(admin.post("/system/config/updateConfig", "wikiSetting", wiki.toJSONString()));
		}
		long spaceId = ok(admin.post("/doc-wiki/space/update", "name", unique("bots"), "type", 1)).getJSONObject("data").getLongValue("id");
		ok(admin.post("/doc-wiki/space/aiSyncEnable", "id", spaceId, "aiSyncEnable", 1));
		ok(admin.post("/doc-wiki/page/update", "spaceId", spaceId, "parentId", 0, "name", "Holidays", "editorType", 2,
				"content", PAGE, "preview", PAGE));
		JdbcTemplate jdbc = bean(JdbcTemplate.class);
		await(() -> jdbc.queryForObject("select count(*) from ai_page where space_id = ? and page_status = 1", Integer.class, spaceId),
				n -> n > 0, 120_000, "the page is indexed");
		return spaceId;
	}

	/**
	 * Saves a bot config for the space; returns its id.
	 */
	static long saveConfig(WikiClient admin, long spaceId, Object... fields) throws Exception {
		List<Object> params = new ArrayList<>(List.of("configType", 1, "configId", spaceId));
		params.addAll(List.of(fields));
		return ok(admin.post("/doc-wiki/ai-third-party-config/update", params.toArray())).getJSONObject("data").getLongValue("id");
	}

	static <T> T await(Supplier<T> value, Predicate<T> done, long timeoutMillis, String what) throws InterruptedException {
		long end = System.currentTimeMillis() + timeoutMillis;
		T current = value.get();
		while (!done.test(current)) {
			if (System.currentTimeMillis() > end) {
				fail("timed out waiting until " + what + ", last: " + current);
			}
			Thread.sleep(200);
			current = value.get();
		}
		return current;
	}
}
