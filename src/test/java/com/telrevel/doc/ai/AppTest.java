/*
 * Tests AI applications against the running server. A knowledge-base app is chatted with publicly
 * and then checked through its statistics, logs and sharing switch. A flow-mode app runs its nodes
 * along conditional edges in a debug chat, and python functions run through the debug and install
 * endpoints. newApp creates apps and finds them again by unique name, node and edge build the flow
 * JSON, and output reads the per-node and per-edge results the debug completion returns.
 */
package com.telrevel.doc.ai;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONObject;
import com.sun.net.httpserver.HttpServer;
import com.telrevel.doc.WikiClient;
import com.telrevel.doc.enums.ErrorMessage;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.junit.jupiter.api.Test;

/**
 * AI applications with their public chat and statistics, flow-mode applications, and the python
 * functions they call.
 */
class AppTest extends AiTestSupport {
	static final String FACT = "The Saltmarsh ferry leaves Brindle pier at six every morning.";
	static final String QUESTION = "When does the Saltmarsh ferry leave Brindle pier?";
	/**
	 * Base paths of the application and function endpoints.
	 */
	static final String APP = "/doc-wiki/ai-application/", FUNC = "/doc-wiki/ai-app-function/";

	/**
	 * Creates an app with shareStatus 1 plus the fields given, then reads it back as the first
	 * list row matching its unique name.
	 */
	static JSONObject newApp(WikiClient admin, Object... fields) throws Exception {
		String name = unique("app ");
		List<Object> params = new ArrayList<>(List.of("appName", name, "shareStatus", 1));
		params.addAll(List.of(fields));
		ok(admin.post(APP + "update", params.toArray()));
		return rows(admin, APP + "list", "appName", name, "pageNum", 1, "pageSize", 10).getJSONObject(0);
	}

	@Test
	void appChatsInPublicAndIsAdministered() throws Exception {
		WikiClient admin = admin();
		long spaceId = knowledgeBase(admin, "Ferry", FACT);
		// developMode 1 gives an app answering from this space, keeping two chat turns and
		// replying with noRefAnswer when nothing matches.
		JSONObject app = newApp(admin, "developMode", 1, "spaceIds", spaceId, "historyChatNum", 2, "noRefAnswer", "Not in the ferry docs.");
		String uuid = app.getString("uuid");
		long appId = app.getLongValue("id");
		assertEquals(spaceId, data(admin, APP + "detail", "id", appId).getJSONArray("spaceList").getJSONObject(0).getLongValue("id"));

		WikiClient visitor = client();
		String path = "/doc-wiki/open-api/ai/app/";
		assertEquals(app.getString("appName"), data(visitor, path + "detail", "appUuid", uuid).getString("appName"));
		// Visitors open chats by app uuid and their own userUuid; the returned data is the new
		// chat's uuid.
		String chat = ok(visitor.post(path + "createChat", "appUuid", uuid, "userUuid", "visitor-1", "userQuestion", "Ferry times")).getString("data");
		String answer = answer(visitor, "appUuid", uuid, "chatUuid", chat, "question", QUESTION);
		assertTrue(answer.contains("at six every morning"), answer);
		String other = ok(visitor.post(path + "createChat", "appUuid", uuid, "userUuid", "visitor-1", "userQuestion", "Physics")).getString("data");
		// An off-topic question gets the app's noRefAnswer text exactly.
		assertEquals("Not in the ferry docs.", answer(visitor, "appUuid", uuid, "chatUuid", other, "question", "Quantum chromodynamics?"));
		// The saved chat message can lag the stream, so the test polls until the first saved
		// answer equals the streamed one.
		await(() -> answer.equals(rows(visitor, path + "chatMsgList", "chatUuid", chat).getJSONObject(0).getString("answer")));
		String script = new String(visitor.send("GET", path + "embed/" + uuid + "?lang=en", null).body(), StandardCharsets.UTF_8);
		// The embed script must carry the app's chat route with the lang parameter and the chat
		// icon, and have every ${placeholder filled.
		assertTrue(script.contains("#/ai/chat/" + uuid + "?lang=en") && script.contains("images/ai-chat.png") && !script.contains("${placeholder"), script);

		// Two questions were asked; the statistics catch up later, so this polls as well.
		await(() -> data(admin, APP + "statistic", "id", appId).getIntValue("questionNum") == 2);
		String today = LocalDate.now().format(DateTimeFormatter.BASIC_ISO_DATE);
		// today in yyyyMMdd form bounds the trend to a single day.
		assertEquals(2, rows(admin, APP + "statistic/trend", "aiAppId", appId, "startDt", today, "endDt", today).getJSONObject(0).getIntValue("questionNum"));
		assertEquals(2, rows(admin, APP + "chatList", "appId", appId, "pageNum", 1, "pageSize", 10).size());
		// Only the chat titled Ferry times asked about the ferry, so the filter finds one log.
		JSONObject logs = ok(admin.post(APP + "chatLogList", "appId", appId, "question", "ferry", "pageNum", 1, "pageSize", 10));
		assertEquals(1, logs.getLongValue("total"));
		JSONObject log = logs.getJSONArray("data").getJSONObject(0);
		assertEquals("Ferry times", log.getString("abstractTitle"));
		assertEquals(1, rows(admin, APP + "chatMsgList", "id", log.getLongValue("chatId")).size());

		// Deleting one of visitor-1's two chats leaves one.
		ok(visitor.post(path + "chatDelete", "appUuid", uuid, "chatUuid", chat, "userUuid", "visitor-1"));
		assertEquals(1, rows(visitor, path + "chatList", "appUuid", uuid, "userUuid", "visitor-1").size());
		// Once sharing is off, the public detail call answers AI_APP_NOT_FOUND.
		ok(admin.post(APP + "update", "id", appId, "shareStatus", 0));
		assertEquals(ErrorMessage.AI_APP_NOT_FOUND.getMessage(), visitor.post(path + "detail", "appUuid", uuid).getString("errMsg"));
	}

	@Test
	void flowRunsNodesAlongPassingEdges() throws Exception {
		WikiClient admin = admin();
		long spaceId = knowledgeBase(admin, "Ferry", FACT);
		String funcName = unique("shout");
		// A python function that upper-cases its text argument, later called by node n3.
		ok(admin.post(FUNC + "update", "funcName", funcName, "funcMain", "shout", "visibleRang", 2,
				"funcCode", "def shout(text):\n    return text.upper()", "funcParams", "[{\"name\":\"text\",\"type\":\"string\"}]"));
		long funcId = rows(admin, FUNC + "list", "funcName", funcName, "pageNum", 1, "pageSize", 10).getJSONObject(0).getLongValue("id");
		// Port 0 lets the system pick a free port; the handler answers JSON whose data.weather
		// echoes the city from the query.
		HttpServer weather = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		weather.createContext("/weather", exchange -> {
			// For ?city=Brindle the body is {"data":{"weather":"sunny in Brindle"}}, from which
			// apiDataPath $.data.weather extracts the text.
			byte[] body = JSON.toJSONString(Map.of("data", Map.of("weather", "sunny in " + exchange.getRequestURI().getQuery().replace("city=", ""))))
					.getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		weather.start();
		try {
			// search -> rerank -> (func if found, api) ; api -> ai when sunny, api -> ai' when rainy
			String flow = JSON.toJSONString(Map.of("nodes", List.of(
					node("n1", "search", "spaceIds", String.valueOf(spaceId), "searchQuestion", "${question}", "searchMode", "mix", "searchScore", 0.3),
					node("n2", "rerank", "rerankSource", List.of("${n1.data_list}"), "rerankQuestion", "${question}", "rerankNum", 1, "rerankScore", 0.1),
					node("n3", "func", "funcSource", 1, "funcId", funcId, "outputResult", true, "funcParams", List.of(Map.of("name", "text", "type", "string", "value", "${n2.data}"))),
					node("n4", "api", "apiUrl", "http://127.0.0.1:" + weather.getAddress().getPort() + "/weather", "apiMethod", "get",
							"apiDataPath", "$.data.weather", "apiParams", List.of(Map.of("position", "url", "key", "city", "value", "${city}"))),
					node("n5", "ai", "promptText", "${n4.data}\n${n2.data}\n${question}", "outputResult", true),
					node("n6", "ai", "promptText", "never asked", "outputResult", true)),
					"edges", List.of(edge("n1", "n2"), edge("n2", "n3", "${n2.data}", "notEmpty", ""), edge("n2", "n4"),
							edge("n4", "n5", "${n4.data}", "contains", "sunny"), edge("n4", "n6", "${n4.data}", "eq", "rainy"))));
			// developMode 2 makes a flow app whose steps come from flowContent.
			String uuid = newApp(admin, "developMode", 2, "flowContent", flow).getString("uuid");
			// fromDebug makes the completion event carry logicFlow, and urlParams supplies ${city}
			// for the api node.
			List<JSONObject> events = chatStream(admin, "appUuid", uuid, "fromDebug", true, "urlParams", "{\"city\":\"Brindle\"}", "question", QUESTION);
			// The answer holds n3's upper-cased fact and then n5's reply; n6 never runs because
			// its edge wants rainy.
			assertEquals("THE SALTMARSH FERRY LEAVES BRINDLE PIER AT SIX EVERY MORNING.\nFrom what I was given: " + FACT + " (1 messages)\n", answer(events));
			// the debug view: each node's outcome, the api data, the refused edge rule
			JSONObject logicFlow = JSON.parseObject(completion(events).getString("logicFlow"));
			Map<String, Integer> status = new TreeMap<>();
			// Status per node id, in a TreeMap so the map is ordered.
			logicFlow.getJSONArray("nodes").forEach(n -> status.put(((JSONObject) n).getString("id"), output(n).getIntValue("status")));
			// n6 alone stays at status 0, since its incoming rule failed.
			assertEquals(Map.of("n1", 1, "n2", 1, "n3", 1, "n4", 1, "n5", 1, "n6", 0), status);
			// Node index 3 is n4, the api node, following the order the nodes were listed in.
			assertEquals("sunny in Brindle", output(logicFlow.getJSONArray("nodes").get(3)).getString("data"));
			// Edge index 4 is n4 to n6, and status 3 is what its failed rule records.
			assertEquals(3, output(logicFlow.getJSONArray("edges").get(4)).getIntValue("status"));

			// a node that fails ends the answer with the code's message
			String broken = newApp(admin, "developMode", 2, "flowContent", flow.replace("\"funcId\":" + funcId, "\"funcId\":0")).getString("uuid");
			String failed = answer(admin, "appUuid", broken, "fromDebug", true, "urlParams", "{\"city\":\"Brindle\"}", "question", QUESTION);
			assertTrue(failed.endsWith(ErrorMessage.AI_QA_ERROR.getMessage()), failed);
		} finally {
			weather.stop(0);
		}
	}

	@Test
	void functionsRunWithPython() throws Exception {
		WikiClient admin = admin();
		String name = unique("add");
		String code = "def add(a, b):\n    print('adding', a, b)\n    return a + b\n";
		// Both params are integers with values 2 and 40, so add returns 42.
		String params = "[{\"name\":\"a\",\"type\":\"integer\",\"value\":\"2\"},{\"name\":\"b\",\"type\":\"integer\",\"value\":\"40\"}]";
		ok(admin.post(FUNC + "update", "funcName", name, "funcMain", "add", "funcCode", code, "visibleRang", 1, "funcParams", params));
		long id = rows(admin, FUNC + "list", "funcName", name, "pageNum", 1, "pageSize", 10).getJSONObject(0).getLongValue("id");
		assertEquals(code, data(admin, FUNC + "detail", "id", id).getString("funcCode"));

		JSONObject run = data(admin, FUNC + "debug", "funcMain", "add", "funcCode", code, "funcParams", params);
		// code 0, with the return value 42 given back as the string "42".
		assertEquals(List.of(0, "42"), List.of(run.getIntValue("code"), run.getString("data")), run.toString());
		assertTrue(run.getString("output").contains("adding 2 40"));
		// an exception in the function, and python's own error output
		JSONObject raised = data(admin, FUNC + "debug", "funcMain", "add", "funcCode", code.replace("a + b", "a / (b - 40)"), "funcParams", params);
		assertEquals(List.of(-1, "ZeroDivisionError: division by zero"), List.of(raised.getIntValue("code"), raised.getString("msg")));
		// The def line lacks its colon; the resulting syntax error gives code -3.
		JSONObject broken = data(admin, FUNC + "debug", "funcMain", "add", "funcCode", "def add(a, b)\n    return 1\n", "funcParams", params);
		assertEquals(-3, broken.getIntValue("code"));
		assertTrue(broken.getString("msg").contains("SyntaxError"), broken.toString());
		// Only standard-library imports, so the install check finds every package present.
		JSONObject install = data(admin, FUNC + "installRequired", "funcCode", "import json\nimport os.path\n");
		assertEquals(0, install.getIntValue("code"), install.toString());
		assertTrue(install.getString("output").contains("All required packages are installed."));
	}

	/**
	 * Builds a node map whose properties.config holds the given pairs plus type and a name equal
	 * to the id.
	 */
	static Map<String, Object> node(String id, String type, Object... config) {
		Map<String, Object> full = new HashMap<>(WikiClient.params(config));
		full.putAll(Map.of("type", type, "name", id));
		return Map.of("id", id, "type", type, "properties", Map.of("config", full));
	}

	static Map<String, Object> edge(String from, String to, String... rule) {
		// An edge with no rule carries only a name; otherwise one rule of param, rule and value
		// under matchType all; a rule with fewer than three parts throws. The id joins both node
		// ids, for example n4n6.
		Map<String, Object> config = rule.length == 0 ? Map.of("name", from + to)
				: Map.of("name", from + to, "matchType", "all", "ruleList", List.of(Map.of("param", rule[0], "rule", rule[1], "value", rule[2])));
		return Map.of("id", from + to, "sourceNodeId", from, "targetNodeId", to, "properties", Map.of("config", config));
	}

	/**
	 * Reads properties.output, where the debug run records each node's and edge's outcome.
	 */
	static JSONObject output(Object nodeOrEdge) {
		return ((JSONObject) nodeOrEdge).getJSONObject("properties").getJSONObject("output");
	}
}
