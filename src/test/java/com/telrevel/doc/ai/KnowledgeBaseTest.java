/*
 * Checks how a space's pages become material the chat can search. The test reads the ai_page and
 * ai_page_segment rows directly through JdbcTemplate and proves each state with an answer from the
 * chat stream. The first test follows one page through enabling, an edit, a token recompute, a
 * full sync and deletion for good. The second asks in keyword-only mode over forty near-identical
 * paragraphs. The third switches chat, rerank and embedding providers, and the fourth saves
 * settings that must be refused. Tests that change the AI setting restore aiSetting() in finally
 * and wait for the mill answer again where the embeddings change.
 */
package com.telrevel.doc.ai;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONObject;
import com.telrevel.doc.WikiClient;
import com.telrevel.doc.enums.ErrorMessage;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * The AI settings' providers, and a space's knowledge base: pages split into ai_page/ai_page_segment
 * and embedded into the vector store, kept in step with saves and deletions, searched by vector and keyword.
 */
class KnowledgeBaseTest extends AiTestSupport {
	/**
	 * Pages join two of these texts with a blank line, which the split turns into two segments, as
	 * the size check below asserts.
	 */
	static final String ALPHA = "The capital of Zorbia is Quixville, a harbour town on the northern coast of the island.";
	static final String BETA = "Zorbia exports blue marble and dried figs to its neighbours across the narrow sea.";
	static final String GAMMA = "Every spring the Zorbian parliament meets in a lighthouse to count the marble blocks.";
	/**
	 * Every provider check asks MILL_QUESTION and passes only if the answer contains "rye flour".
	 */
	static final String MILL = "Old Pemberly mill grinds rye flour with a waterwheel built in 1790.";
	static final String MILL_QUESTION = "Which flour does Old Pemberly mill grind with its waterwheel?";

	@Test
	void pagesAreSplitEmbeddedKeptInStepAndRemoved() throws Exception {
		WikiClient admin = admin();
		JdbcTemplate jdbc = bean(JdbcTemplate.class);
		long spaceId = newSpace(admin).getLongValue("id");
		long page = newPage(admin, spaceId, "Zorbia", ALPHA + "\n\n" + BETA);
		enable(admin, spaceId);
		List<Map<String, Object>> first = segments(jdbc, page);
		assertEquals(2, first.size());
		// page_status is read with no wait, so enabling must already have indexed the page when
		// this line runs.
		assertEquals(1, jdbc.queryForObject("select page_status from ai_page where page_id = ?", Integer.class, page));
		List<JSONObject> events = chatStream(admin, "spaceId", spaceId, "question", "What is the capital of Zorbia?");
		assertTrue(answer(events).contains("Quixville"), answer(events));
		// The first source of the answer is the page itself, identified by the page id.
		assertEquals(page, completion(events).getJSONArray("sourceList").getJSONObject(0).getLongValue("id"));

		// a save re-indexes: the unchanged segment stays, the changed one is replaced
		ok(admin.post("/doc-wiki/page/update", "id", page, "content", ALPHA + "\n\n" + GAMMA, "preview", ALPHA + "\n\n" + GAMMA));
		// A save re-indexes later on, so the test waits until a segment holds GAMMA's
		// "lighthouse".
		await(() -> segments(jdbc, page).stream().anyMatch(s -> String.valueOf(s.get("segment_content")).contains("lighthouse")));
		List<Map<String, Object>> second = segments(jdbc, page);
		// Rows are ordered by id: ALPHA is unchanged and keeps its id at index 0, while GAMMA's
		// row is new, so it gets a larger id and sits at index 1 with an id that differs from
		// BETA's.
		assertEquals(first.get(0).get("id"), second.get(0).get("id"));
		assertNotEquals(first.get(1).get("id"), second.get(1).get("id"));
		assertTrue(answer(admin, "spaceId", spaceId, "question", "Where does the Zorbian parliament meet?").contains("lighthouse"));

		// keyword tokens are recomputed for segments that lack them
		jdbc.update("update ai_page_segment set search_content = null where page_id = ?", page);
		ok(JSON.parseObject(admin.send("GET", "/doc-wiki/space/initComputeSearchTokens", null).body()));
		// The stored tokens hold "quixville" in lower case, though ALPHA spells it "Quixville".
		assertTrue(jdbc.queryForObject("select search_content from ai_page_segment where id = ?", String.class, second.get(0).get("id")).contains("quixville"));

		// a whole-space sync rebuilds the knowledge base
		ok(admin.post("/doc-wiki/space/aiSearchSync", "id", spaceId));
		// A rebuild deletes and recreates the rows: still two segments, but the first one now has
		// a new id.
		await(() -> {
			List<Map<String, Object>> rebuilt = segments(jdbc, page);
			return rebuilt.size() == 2 && !rebuilt.get(0).get("id").equals(second.get(0).get("id"));
		});
		// The answer is asked only once the space no longer reports synchronizing.
		await(() -> !data(admin, "/doc-wiki/space/aiSearchSyncStatus", "id", spaceId).getBooleanValue("synchronizing"));
		assertTrue(answer(admin, "spaceId", spaceId, "question", "What is the capital of Zorbia?").contains("Quixville"));

		// deleting the page for good takes it out of the knowledge base
		ok(admin.post("/doc-wiki/page/delete", "pageId", page));
		// The page is first moved to the recycle bin, then removed for good; the wait below checks
		// that both its segments and its ai_page row are gone.
		ok(admin.post("/doc-wiki/page/recycleDelete", "spaceId", spaceId, "pageIds", page));
		await(() -> segments(jdbc, page).isEmpty() && jdbc.queryForObject("select count(*) from ai_page where page_id = ?", Integer.class, page) == 0);
		// With nothing left to search, the answer text itself is the NO_RELATED_INFORMATION
		// message and not a failure event.
		assertEquals(ErrorMessage.NO_RELATED_INFORMATION.getMessage(), answer(admin, "spaceId", spaceId, "question", "What is the capital of Zorbia?"));
		ok(admin.post("/doc-wiki/space/aiSyncEnable", "id", spaceId, "aiSyncEnable", 0));
		// Turning aiSyncEnable off detaches the knowledge base, which the space detail shows as an
		// empty aiKbId.
		assertEquals("", data(admin, "/doc-wiki/space/detail", "id", spaceId).getString("aiKbId"));
	}

	@Test
	void keywordSearchKeepsTheBestMatchingSegmentsAmongMany() throws Exception {
		WikiClient admin = admin();
		StringBuilder content = new StringBuilder("Marvella Quillbrook keeps the lighthouse lamp burning through every winter storm.");
		// 1 + 40 paragraphs give 41 segments; only the first holds "Quillbrook", "keeps",
		// "lighthouse" and "lamp", while all of them share "the".
		for (int i = 1; i <= 40; i++) {
			content.append("\n\nHarbour note ").append(i).append(": the fishing boats of the east quay were painted green this year.");
		}
		long spaceId = knowledgeBase(admin, "Harbour", content.toString());
		try {
			// keyword search only: all 41 segments hold "the", the first one most of the question's words
			ok(saveAiSetting(admin, aiSetting("searchMode", "text")));
			String answer = answer(admin, "spaceId", spaceId, "question", "Who keeps the Quillbrook lighthouse lamp burning?");
			assertTrue(answer.contains("Marvella Quillbrook keeps"), answer);
		} finally {
			ok(saveAiSetting(admin, aiSetting()));
			// The restore comes first, then sync is turned off for this space, so no other test
			// finds its segments.
			ok(admin.post("/doc-wiki/space/aiSyncEnable", "id", spaceId, "aiSyncEnable", 0));
		}
	}

	@Test
	void eachProviderAnswersAndEmbeds() throws Exception {
		WikiClient admin = admin();
		long spaceId = knowledgeBase(admin, "Mill", MILL);
		try {
			// Each save switches the chat provider and turns on rerank with the same provider, and
			// the question must still be answered after every switch.
			ok(saveAiSetting(admin, aiSetting("chatProduct", "bailian", "chatBaiLianApiKey", "sk-ds", "chatBaiLianModel", "qwen-plus",
					"enableRerank", true, "rerankProduct", "bailian", "rerankBaiLianApiKey", "sk-ds", "rerankBaiLianModel", "gte-rerank")));
			assertAnswered(admin, spaceId);
			ok(saveAiSetting(admin, aiSetting("chatProduct", "qianfan", "chatQianFanAccessKey", "ak", "chatQianFanSecretKey", "sk", "chatQianFanModel", "ERNIE-4.0-8K",
					"enableRerank", true, "rerankProduct", "qianfan", "rerankQianFanAccessKey", "ak", "rerankQianFanSecretKey", "sk", "rerankQianFanModel", "bce-reranker-base_v1")));
			assertAnswered(admin, spaceId);
			// The default providers, now with rerank turned on.
			ok(saveAiSetting(admin, aiSetting("enableRerank", true)));
			assertAnswered(admin, spaceId);

			// a new embedding provider re-embeds every segment; vector-only search then finds the page again
			for (Object[] vector : new Object[][] {{"vectorProduct", "bailian", "vectorBaiLianApiKey", "sk-ds", "vectorBaiLianModel", "text-embedding-v3"},
					{"vectorProduct", "qianfan", "vectorQianFanAccessKey", "ak", "vectorQianFanSecretKey", "sk", "vectorQianFanModel", "Embedding-V1"},
					{"vectorProduct", "fangzhou", "vectorFangZhouApiKey", "ark-key", "vectorFangZhouEndpointId", "ep-20250101"}}) {
				JSONObject setting = aiSetting(vector);
				// searchMode is set after aiSetting(vector) builds the setting, so each embedding
				// provider is tested with vector-only search.
				setting.put("searchMode", "vector");
				ok(saveAiSetting(admin, setting));
				// This waits instead of asserting at once, because a new embedding provider
				// re-embeds every segment first.
				awaitAnswered(admin, spaceId);
			}
		} finally {
			ok(saveAiSetting(admin, aiSetting()));
			// Going back to the default embedding re-embeds again, so the test waits for the
			// answer before the next test.
			awaitAnswered(admin, spaceId);
		}
	}

	@Test
	void settingsThatCannotConnectAreRefused() throws Exception {
		WikiClient admin = admin();
		assertEquals(ErrorMessage.VECTOR_CALCULATION_FAILED.getMessage(),
				saveAiSetting(admin, aiSetting("vectorProduct", "bailian", "vectorBaiLianApiKey", "", "vectorBaiLianModel", "text-embedding-v3")).getString("errMsg"));
		// 19531 differs from the stored port 19530, and the save is refused as MILVUS_INIT_ERROR.
		assertEquals(ErrorMessage.MILVUS_INIT_ERROR.getMessage(), saveAiSetting(admin, aiSetting("milvusPort", 19531)).getString("errMsg"));
		assertEquals(ErrorMessage.VECTOR_MODEL_DISABLED.getMessage(), saveAiSetting(admin, aiSetting("vectorProduct", "close")).getString("errMsg"));
		// nothing of these was kept; stored secrets come back masked
		JSONObject stored = data(admin, "/system/config/getEditConfig").getJSONObject("aiSetting");
		// The refused saves leave the earlier vectorProduct and port in place.
		assertEquals("openai", stored.getString("vectorProduct"));
		assertEquals(19530, stored.getIntValue("milvusPort"));
		// Secrets are returned with ***** in them, not as stored.
		assertTrue(stored.getString("vectorOpenaiApiSecret").contains("*****"), stored.toString());
	}

	/**
	 * Asserts at once, for changes that leave the embeddings as they are.
	 */
	static void assertAnswered(WikiClient admin, long spaceId) throws Exception {
		String answer = answer(admin, "spaceId", spaceId, "question", MILL_QUESTION);
		assertTrue(answer.contains("rye flour"), answer);
	}

	/**
	 * Retries the same check, for changes after which segments are re-embedded.
	 */
	static void awaitAnswered(WikiClient admin, long spaceId) throws Exception {
		await(() -> answer(admin, "spaceId", spaceId, "question", MILL_QUESTION).contains("rye flour"));
	}

	/**
	 * Ordering by id lets the callers compare segments by position before and after a re-index.
	 */
	static List<Map<String, Object>> segments(JdbcTemplate jdbc, long page) {
		return jdbc.queryForList("select id, segment_content from ai_page_segment where page_id = ? order by id", page);
	}
}
