/*
 * Runs the chat endpoint end to end against a knowledge base that holds one fact. The first test
 * checks the streamed answers and their source list for three scopes, then the stored answer
 * record, which it deletes. The second test runs an inner chat over two turns and reads the same
 * conversation back through the administration's chat lists, logs and statistics before deleting
 * it. The third sends questions that must be refused and compares each stream's errMsg with the
 * ErrorMessage text, changing wiki settings between calls and resetting aiLimitRange2 in a finally
 * block.
 */
package com.telrevel.doc.ai;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson2.JSONArray;
import com.alibaba.fastjson2.JSONObject;
import com.telrevel.doc.WikiClient;
import com.telrevel.doc.enums.ErrorMessage;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.jupiter.api.Test;

/**
 * The web chat over a space, an integrate and all spaces, inner chats with their history, logs and
 * statistics, and the checks a question passes first.
 */
class ChatTest extends AiTestSupport {
	/**
	 * The answers below are checked for phrases of this sentence ("every April", "Ostrava"), so a
	 * change here means changing those checks too.
	 */
	static final String FACT = "The Glimmer river floods the valley of Ostrava every April after the snow melts.";
	static final String QUESTION = "When does the Glimmer river flood?";
	/**
	 * INNER is the inner-chat API, which takes the userUuid explicitly on every call; LOGS is the
	 * administration's view of the same chats.
	 */
	static final String INNER = "/doc-wiki/open-api/ai/inner/", LOGS = "/doc-wiki/ai-inner-chat/";

	@Test
	void chatOverSpaceIntegrateAndAllSpaces() throws Exception {
		WikiClient admin = admin();
		long spaceId = knowledgeBase(admin, "Glimmer", FACT);
		String spaceUuid = data(admin, "/doc-wiki/space/detail", "id", spaceId).getString("uuid");
		List<JSONObject> bySpace = chatStream(admin, "spaceId", spaceId, "question", QUESTION);
		assertTrue(answer(bySpace).contains("every April"), answer(bySpace));
		// The first source must be the knowledge-base space itself, matched by the uuid read from
		// the space detail above.
		JSONObject source = completion(bySpace).getJSONArray("sourceList").getJSONObject(0);
		assertEquals(spaceUuid, source.getString("spaceUuid"));

		String key = unique("ai-portal-");
		// The integrate is stored under a fresh uuid and bound to the space by spaceUuid, so a
		// question carrying only integrate=key reaches the same fact without a spaceId.
		ok(admin.post("/doc-wiki/wiki-integrate/update", "integrateName", "AI portal", "uuid", key, "spaceUuid", spaceUuid));
		assertTrue(answer(admin, "integrate", key, "question", "Which valley does the Glimmer flood?").contains("Ostrava"));
		// without a scope a logged-in user asks over all spaces: the model gets the bare question
		assertEquals("I found nothing to quote about: Tell me about Glimmer (1 messages)", answer(admin, "question", "Tell me about Glimmer"));

		// the questions are kept as answer records
		Callable<JSONObject> stored = () -> rows(admin, "/ai-answer/list", "pageNum", 1, "pageSize", 50, "questionFrom", 1).stream()
				.map(JSONObject.class::cast).filter(r -> QUESTION.equals(r.getString("question"))).findFirst().orElseThrow();
		// The record is picked from the questionFrom 1 list by exact question text; the wait on
		// sourcePages means the content check below never sees a record whose sources are not
		// written yet.
		await(() -> stored.call().getString("sourcePages") != null);
		JSONObject record = stored.call();
		assertTrue(record.getString("answer").contains("every April") && record.getString("sourcePages").contains("Glimmer"));
		ok(admin.post("/ai-answer/delete", "id", record.getLongValue("id")));
		// The id is looked for in the unfiltered list, so the record must be gone from every view,
		// not only from questionFrom 1.
		assertTrue(rows(admin, "/ai-answer/list", "pageNum", 1, "pageSize", 50).stream().noneMatch(r -> ((JSONObject) r).getLongValue("id") == record.getLongValue("id")));
	}

	@Test
	void innerChatKeepsHistoryLogsAndStatistics() throws Exception {
		WikiClient admin = admin();
		long spaceId = knowledgeBase(admin, "Glimmer", FACT);
		String user = unique("user-");
		// Shared arguments for the inner chatList, so the rename check and the after-delete check
		// query the same user's first page.
		Object[] owner = {"userUuid", user, "pageNum", 1, "pageSize", 10};
		// createChat returns the new chat uuid in data, and that chat belongs to the generated
		// user: every later inner call passes both.
		String chat = ok(admin.post(INNER + "createChat", "spaceId", spaceId, "userUuid", user, "userQuestion", QUESTION)).getString("data");
		Callable<JSONArray> messages = () -> rows(admin, INNER + "chatMsgList", "chatUuid", chat, "userUuid", user, "pageNum", 1, "pageSize", 10);

		String first = answer(admin, "spaceId", spaceId, "chatUuid", chat, "userUuid", user, "question", QUESTION);
		// The suffix counts the messages the model received; a first turn has no history, so only
		// the question is sent.
		assertTrue(first.contains("every April") && first.endsWith("(1 messages)"), first);
		// once the answer is stored, the next question is sent with that turn: references, question, answer
		await(() -> first.equals(messages.call().getJSONObject(0).getString("answer")));
		String second = answer(admin, "spaceId", spaceId, "chatUuid", chat, "userUuid", user, "question", "Which valley is it?");
		// Worked count: the stored turn adds three messages (references, question, answer) and the
		// new question one, 3 + 1 = 4.
		assertTrue(second.endsWith("(4 messages)"), second);
		await(() -> second.equals(messages.call().getJSONObject(1).getString("answer")));
		ok(admin.post(INNER + "chatRename", "chatUuid", chat, "userUuid", user, "userQuestion", "Floods"));
		JSONObject listed = rows(admin, INNER + "chatList", owner).getJSONObject(0);
		// The rename is read back as abstractTitle on the first row of this user's chat list.
		assertEquals("Floods", listed.getString("abstractTitle"));

		// the administration: the space's chats and logs, one chat's messages, statistics
		assertEquals(1, rows(admin, LOGS + "chatList", "spaceType", "inner", "spaceId", spaceId, "pageNum", 1, "pageSize", 10).size());
		// pageSize 1 shows the log is paged: total still counts both questions, while data holds
		// only one, the later question, so newest comes first.
		JSONObject log = ok(admin.post(LOGS + "chatLogList", "spaceType", "inner", "spaceId", spaceId, "pageNum", 1, "pageSize", 1));
		assertEquals(2, log.getLongValue("total"));
		assertEquals("Which valley is it?", log.getJSONArray("data").getJSONObject(0).getString("question"));
		// The administration reads one chat's messages by the numeric id from the inner listing;
		// two rows means one per turn.
		assertEquals(2, rows(admin, LOGS + "chatMsgList", "id", listed.getLongValue("id")).size());
		// Statistics are compared with >= so that questions asked elsewhere on the same server can
		// only raise them.
		await(() -> data(admin, LOGS + "statistic").getIntValue("questionNum") >= 2);
		// BASIC_ISO_DATE gives yyyyMMdd; a start and end of today make the trend's first row
		// today's count.
		String today = LocalDate.now().format(DateTimeFormatter.BASIC_ISO_DATE);
		assertTrue(rows(admin, LOGS + "statistic/trend", "startDt", today, "endDt", today).getJSONObject(0).getIntValue("questionNum") >= 2);

		ok(admin.post(INNER + "chatDelete", "chatUuid", chat, "userUuid", user));
		// After chatDelete the same owner query returns an empty first page.
		assertTrue(rows(admin, INNER + "chatList", owner).isEmpty());
	}

	@Test
	void questionsPassTheSwitchesChecksAndLimits() throws Exception {
		WikiClient admin = admin();
		// A plain space with no knowledge base, so there is nothing to search in it.
		long spaceId = newSpace(admin).getLongValue("id");
		// A question of a single blank is refused as empty, before any search.
		assertEquals(ErrorMessage.QUESTION_EMPTY.getMessage(), failure(admin, "spaceId", spaceId, "question", " "));
		// a space without a knowledge base has nothing to search; a token is good for one question
		String token = unique("token-");
		assertEquals(ErrorMessage.CORRELATION_DOCUMENT_NOT_FOUND.getMessage(), failure(admin, "spaceId", spaceId, "question", "hello?", "token", token));
		// The same token sent a second time is refused, even though its first use ended in a
		// failure.
		assertEquals(ErrorMessage.INVALID_TOKEN.getMessage(), failure(admin, "spaceId", spaceId, "question", "hello?", "token", token));
		WikiClient anonymous = client();
		// A client with no login is refused on a space before any search.
		assertEquals(ErrorMessage.NO_PERMISSION_TO_VIEW_SPACE.getMessage(), failure(anonymous, "spaceId", spaceId, "question", "hello?"));
		try {
			// one question an hour for each user: counted even when refused later
			wikiSetting(admin, "aiLimitRange2", 2, "aiLimitTime2", 2, "aiLimitNum2", 1);
			// Without a spaceId the anonymous question goes to all spaces; it fails for lack of
			// documents but still counts towards the limit, so the next one reaches it.
			assertEquals(ErrorMessage.CORRELATION_DOCUMENT_NOT_FOUND.getMessage(), failure(anonymous, "question", "hello?"));
			assertEquals(ErrorMessage.HOURLY_QUERY_LIMIT_REACHED.getMessage(), failure(anonymous, "question", "hello?"));
			// Settings accumulate: from here internal AI is off, and after the next call aiProduct
			// is emptied too, which is then reported as SYSTEM_AI_DISABLED in place of
			// INTERNAL_DOCS_AI_DISABLED.
			wikiSetting(admin, "aiLimitRange2", 0, "aiInternalEnable", false);
			assertEquals(ErrorMessage.INTERNAL_DOCS_AI_DISABLED.getMessage(), failure(admin, "spaceId", spaceId, "question", "hello?"));
			wikiSetting(admin, "aiProduct", "");
			assertEquals(ErrorMessage.SYSTEM_AI_DISABLED.getMessage(), failure(admin, "spaceId", spaceId, "question", "hello?"));
		} finally {
			wikiSetting(admin, "aiLimitRange2", 0);
		}
	}

	static String failure(WikiClient client, Object... params) throws Exception {
		List<JSONObject> events = chatStream(client, params);
		// The whole event list is the assertion message, so a stream of another type is shown in
		// full.
		assertEquals("failed", completion(events).getString("type"), events.toString());
		return completion(events).getString("errMsg");
	}
}
