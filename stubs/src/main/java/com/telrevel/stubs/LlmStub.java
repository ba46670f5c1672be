/*
 * Each route that register wires up leads to one static handler. A handler first checks the
 * credential. It then parses the JSON body with fastjson2 and builds its reply locally from
 * tokens, bag, similarity and answer, with no model involved. StubServer writes a single reply,
 * while stream and event write the streamed variants. The port 8000 server is created only once
 * per JVM, and it routes with the map built by the first register call.
 */
package com.telrevel.stubs;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONArray;
import com.alibaba.fastjson2.JSONObject;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.function.BiConsumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import sun.misc.Unsafe;

/**
 * Stand-in for the language-model services the wiki's AI calls (not any of them): the OpenAI-compatible
 * chat, embedding and (vLLM) rerank routes, DashScope/Bailian generation, text embedding and text rerank,
 * Qianfan (ERNIE) chat, embedding and reranker routes and its service list, and Volcengine Ark embeddings.
 * Answers are computed from the request: an embedding is a normalised bag of the text's words, CJK
 * characters and CJK character pairs hashed into the vector; a rerank score is the cosine of query and
 * document bags; a chat answer quotes the line of the messages that best matches the question (the last
 * line of the last message) and counts the messages it got, streamed in small pieces where the caller asks
 * for a stream. Requests without a key are refused. The hosts the SDKs fix are served through the HTTPS
 * stub server; the OpenAI-compatible routes also listen on plain HTTP port 8000 of the stand-ins' address,
 * for the URLs the AI settings take (the OpenAI chat's WebClient resolves names through DNS, not the hosts file).
 */
public class LlmStub {
	public static final int HTTP_PORT = 8000;
	private static final int DEFAULT_DIMENSION = 256;
	private static final Pattern WORD = Pattern.compile("\\p{IsHan}|[\\p{L}\\p{N}&&[^\\p{IsHan}]]+");
	private static HttpServer httpServer;

	public static synchronized void register(StubServer server) {
		Map<String, HttpHandler> openAi = new LinkedHashMap<>();
		openAi.put("/v1/chat/completions", LlmStub::openAiChat);
		openAi.put("/v1/embeddings", LlmStub::openAiEmbeddings);
		openAi.put("/v1/rerank", LlmStub::vllmRerank);
		openAi.forEach((path, handler) -> server.route("api.openai.com", path, handler));
		server.route("ark.cn-beijing.volces.com", "/api/v3/embeddings", LlmStub::openAiEmbeddings);
		server.route("dashscope.aliyuncs.com", "/api/v1/services/aigc/text-generation/generation", LlmStub::dashScopeChat);
		server.route("dashscope.aliyuncs.com", "/api/v1/services/embeddings/text-embedding/text-embedding", LlmStub::dashScopeEmbeddings);
		server.route("dashscope.aliyuncs.com", "/api/v1/services/rerank/text-rerank/text-rerank", LlmStub::dashScopeRerank);
		String qianfan = "/rpc/2.0/ai_custom/v1/wenxinworkshop/";
		server.route("aip.baidubce.com", qianfan + "chat/", LlmStub::qianfanChat);
		server.route("aip.baidubce.com", qianfan + "embeddings/", LlmStub::qianfanEmbeddings);
		server.route("aip.baidubce.com", qianfan + "reranker/", LlmStub::qianfanRerank);
		server.route("qianfan.baidubce.com", "/wenxinworkshop/service/list", LlmStub::qianfanServices);
		if (httpServer == null) {
			try {
				httpServer = HttpServer.create(new InetSocketAddress(System.getProperty("stubs.address", "127.0.0.1"), HTTP_PORT), 0);
			} catch (IOException e) {
				throw new IllegalStateException(e);
			}
			httpServer.setExecutor(Executors.newCachedThreadPool());
			httpServer.createContext("/", exchange -> {
				try {
					HttpHandler handler = openAi.get(exchange.getRequestURI().getPath());
					if (handler == null) {
						StubServer.send(exchange, 404, "{\"error\":\"no route " + exchange.getRequestURI().getPath() + "\"}");
					} else {
						handler.handle(exchange);
					}
				} catch (Exception e) {
					StubServer.send(exchange, 500, JSON.toJSONString(Map.of("error", String.valueOf(e))));
				} finally {
					exchange.close();
				}
			});
			httpServer.start();
		}
	}

	// ---- text features -------------------------------------------------------------------------

	static List<String> tokens(String text) {
		List<String> tokens = new ArrayList<>();
		Matcher matcher = WORD.matcher(String.valueOf(text).toLowerCase());
		String previousHan = null;
		int previousEnd = -1;
		while (matcher.find()) {
			String token = matcher.group();
			boolean han = Character.UnicodeScript.of(token.codePointAt(0)) == Character.UnicodeScript.HAN;
			tokens.add(token);
			if (han && previousHan != null && matcher.start() == previousEnd) {
				tokens.add(previousHan + token);
			}
			previousHan = han ? token : null;
			previousEnd = matcher.end();
		}
		return tokens;
	}

	private static Map<String, Integer> bag(String text) {
		Map<String, Integer> bag = new HashMap<>();
		tokens(text).forEach(t -> bag.merge(t, 1, Integer::sum));
		return bag;
	}

	static double similarity(String a, String b) {
		Map<String, Integer> x = bag(a);
		Map<String, Integer> y = bag(b);
		double dot = 0;
		for (Map.Entry<String, Integer> e : x.entrySet()) {
			dot += e.getValue() * y.getOrDefault(e.getKey(), 0);
		}
		double norm = Math.sqrt(x.values().stream().mapToDouble(v -> v * v).sum() * y.values().stream().mapToDouble(v -> v * v).sum());
		return norm == 0 ? 0 : dot / norm;
	}

	static List<Double> embed(String text, int dimension) {
		double[] vector = new double[dimension];
		bag(text).forEach((token, count) -> vector[Math.floorMod(token.hashCode(), dimension)] += count);
		double norm = Math.sqrt(java.util.Arrays.stream(vector).map(v -> v * v).sum());
		List<Double> result = new ArrayList<>(dimension);
		for (double v : vector) {
			result.add(norm == 0 ? 0 : Math.round(v / norm * 1e6) / 1e6);
		}
		return result;
	}

	static int tokenCount(String text) {
		return Math.max(1, tokens(text).size());
	}

	/**
	 * The question is the last non-blank line of the last message; the answer quotes the best
	 * matching other line of all messages.
	 */
	static String answer(List<String> messages) {
		String last = messages.isEmpty() ? "" : messages.get(messages.size() - 1);
		String[] lastLines = last.trim().split("\n");
		String question = lastLines[lastLines.length - 1].trim();
		String best = null;
		double bestScore = 0;
		for (String message : messages) {
			for (String line : message.split("\n")) {
				line = line.trim();
				double score = line.isEmpty() || line.equals(question) ? 0 : similarity(question, line);
				if (score > bestScore) {
					bestScore = score;
					best = line;
				}
			}
		}
		String reply = best == null ? "I found nothing to quote about: " + question : "From what I was given: " + best;
		return reply + " (" + messages.size() + " messages)";
	}

	static List<String> pieces(String text) {
		List<String> pieces = new ArrayList<>();
		for (int i = 0; i < text.length(); i += 8) {
			pieces.add(text.substring(i, Math.min(text.length(), i + 8)));
		}
		return pieces;
	}

	// ---- plumbing ------------------------------------------------------------------------------

	private static boolean authorized(HttpExchange exchange) throws IOException {
		String authorization = exchange.getRequestHeaders().getFirst("Authorization");
		String key = authorization == null ? "" : authorization.replaceFirst("^Bearer\\s*", "").trim();
		// Any non-empty key other than the literal word null is accepted here, whereas the real
		// services reject keys they did not issue.
		if (key.isEmpty() || key.equals("null")) {
			StubServer.send(exchange, 401, "{\"error\":{\"message\":\"Incorrect API key provided\",\"code\":\"invalid_api_key\"},\"code\":\"InvalidApiKey\",\"message\":\"Invalid API-key provided.\"}");
			return false;
		}
		return true;
	}

	private static void stream(HttpExchange exchange, BiConsumer<OutputStream, StringBuilder> writer) throws IOException {
		exactHeader(exchange.getResponseHeaders(), "Content-Type", "text/event-stream;charset=UTF-8");
		exchange.sendResponseHeaders(200, 0);
		OutputStream out = exchange.getResponseBody();
		writer.accept(out, new StringBuilder());
		out.flush();
	}

	/**
	 * The JDK server writes header names as "Content-type", while the Qianfan SDK looks the stream's
	 * "Content-Type" up case-sensitively; the name is put into the header map as written.
	 */
	@SuppressWarnings("unchecked")
	private static void exactHeader(Headers headers, String name, String value) {
		try {
			Field field = Unsafe.class.getDeclaredField("theUnsafe");
			field.setAccessible(true);
			Unsafe unsafe = (Unsafe) field.get(null);
			Map<String, List<String>> map = (Map<String, List<String>>) unsafe.getObject(headers, unsafe.objectFieldOffset(Headers.class.getDeclaredField("map")));
			headers.remove(name);
			map.put(name, new ArrayList<>(List.of(value)));
		} catch (ReflectiveOperationException e) {
			headers.set(name, value);
		}
	}

	private static void event(OutputStream out, String text) {
		try {
			out.write(text.getBytes(StandardCharsets.UTF_8));
			out.flush();
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	private static List<String> contents(JSONArray messages) {
		List<String> contents = new ArrayList<>();
		if (messages != null) {
			for (int i = 0; i < messages.size(); i++) {
				contents.add(String.valueOf(messages.getJSONObject(i).get("content")));
			}
		}
		return contents;
	}

	private static List<JSONObject> rerank(String query, JSONArray documents, Integer topN) {
		List<JSONObject> results = new ArrayList<>();
		for (int i = 0; i < documents.size(); i++) {
			String document = documents.get(i) instanceof JSONObject ? documents.getJSONObject(i).getString("text") : documents.getString(i);
			results.add(new JSONObject().fluentPut("index", i).fluentPut("relevance_score", Math.round(similarity(query, document) * 1e6) / 1e6)
					.fluentPut("document", document));
		}
		results.sort(Comparator.comparing((JSONObject r) -> r.getDouble("relevance_score")).reversed());
		return topN == null || topN <= 0 ? results : results.subList(0, Math.min(topN, results.size()));
	}

	private static int tokens(JSONArray texts) {
		int sum = 0;
		for (int i = 0; i < texts.size(); i++) {
			sum += tokenCount(texts.getString(i));
		}
		return sum;
	}

	private static JSONArray texts(Object input) {
		return input instanceof JSONArray ? (JSONArray) input : JSONArray.of(String.valueOf(input));
	}

	// ---- OpenAI-compatible, vLLM and Ark ------------------------------------------------------

	/**
	 * The OpenAI-style token usage of a chat: its messages in, its answer out.
	 */
	static JSONObject chatUsage(List<String> messages, String answer) {
		// These counts come from tokens: words, single CJK characters and adjacent CJK pairs. They
		// are not the provider's tokenizer, so usage figures differ from what a real model reports
		// for the same text.
		int prompt = messages.stream().mapToInt(LlmStub::tokenCount).sum();
		int completion = tokenCount(answer);
		return new JSONObject().fluentPut("prompt_tokens", prompt).fluentPut("completion_tokens", completion).fluentPut("total_tokens", prompt + completion);
	}

	static void openAiChat(HttpExchange exchange) throws IOException {
		if (!authorized(exchange)) {
			return;
		}
		JSONObject request = JSON.parseObject(StubServer.body(exchange));
		List<String> messages = contents(request.getJSONArray("messages"));
		String answer = answer(messages);
		JSONObject usage = chatUsage(messages, answer);
		String id = "chatcmpl-" + UUID.randomUUID();
		// max_tokens, n and tools in the request are ignored, so there is always exactly one
		// choice and it ends in stop. OpenAI, by contrast, can return several choices, tool calls
		// or a length finish.
		if (!request.getBooleanValue("stream")) {
			StubServer.json(exchange, new JSONObject().fluentPut("id", id).fluentPut("object", "chat.completion").fluentPut("model", request.getString("model"))
					.fluentPut("choices", JSONArray.of(new JSONObject().fluentPut("index", 0).fluentPut("finish_reason", "stop")
							.fluentPut("message", new JSONObject().fluentPut("role", "assistant").fluentPut("content", answer))))
					.fluentPut("usage", usage));
			return;
		}
		boolean includeUsage = request.getJSONObject("stream_options") != null && request.getJSONObject("stream_options").getBooleanValue("include_usage");
		stream(exchange, (out, unused) -> {
			for (String piece : pieces(answer)) {
				event(out, "data: " + new JSONObject().fluentPut("id", id).fluentPut("object", "chat.completion.chunk").fluentPut("model", request.getString("model"))
						.fluentPut("choices", JSONArray.of(new JSONObject().fluentPut("index", 0).fluentPut("delta", new JSONObject().fluentPut("content", piece)))) + "\n\n");
			}
			event(out, "data: " + new JSONObject().fluentPut("id", id).fluentPut("object", "chat.completion.chunk")
					.fluentPut("choices", JSONArray.of(new JSONObject().fluentPut("index", 0).fluentPut("delta", new JSONObject()).fluentPut("finish_reason", "stop"))) + "\n\n");
			if (includeUsage) {
				event(out, "data: " + new JSONObject().fluentPut("id", id).fluentPut("choices", new JSONArray()).fluentPut("usage", usage) + "\n\n");
			}
			event(out, "data: [DONE]\n\n");
		});
	}

	static void openAiEmbeddings(HttpExchange exchange) throws IOException {
		if (!authorized(exchange)) {
			return;
		}
		JSONObject request = JSON.parseObject(StubServer.body(exchange));
		JSONArray texts = texts(request.get("input"));
		// encoding_format is ignored, so vectors always come back as JSON float lists, where
		// OpenAI returns a base64 string when asked. Their length is the requested dimensions or
		// 256, whatever model is named.
		int dimension = request.getIntValue("dimensions", DEFAULT_DIMENSION);
		JSONArray data = new JSONArray();
		for (int i = 0; i < texts.size(); i++) {
			data.add(new JSONObject().fluentPut("object", "embedding").fluentPut("index", i).fluentPut("embedding", embed(texts.getString(i), dimension)));
		}
		int tokens = tokens(texts);
		StubServer.json(exchange, new JSONObject().fluentPut("object", "list").fluentPut("id", UUID.randomUUID().toString()).fluentPut("model", request.getString("model"))
				.fluentPut("created", System.currentTimeMillis() / 1000).fluentPut("data", data)
				.fluentPut("usage", new JSONObject().fluentPut("prompt_tokens", tokens).fluentPut("total_tokens", tokens)));
	}

	static void vllmRerank(HttpExchange exchange) throws IOException {
		if (!authorized(exchange)) {
			return;
		}
		JSONObject request = JSON.parseObject(StubServer.body(exchange));
		JSONArray documents = request.getJSONArray("documents");
		List<JSONObject> results = rerank(request.getString("query"), documents, request.getInteger("top_n"));
		results.forEach(r -> r.put("document", new JSONObject().fluentPut("text", r.get("document"))));
		StubServer.json(exchange, new JSONObject().fluentPut("id", "rerank-" + UUID.randomUUID()).fluentPut("model", request.getString("model"))
				.fluentPut("results", results)
				.fluentPut("usage", new JSONObject().fluentPut("total_tokens", tokenCount(request.getString("query")) + tokens(documents))));
	}

	// ---- DashScope (Bailian) -----------------------------------------------------------------

	static void dashScopeChat(HttpExchange exchange) throws IOException {
		if (!authorized(exchange)) {
			return;
		}
		JSONObject request = JSON.parseObject(StubServer.body(exchange));
		JSONObject input = request.getJSONObject("input");
		List<String> messages = new ArrayList<>();
		JSONArray history = input.getJSONArray("history");
		if (history != null) {
			for (int i = 0; i < history.size(); i++) {
				for (String role : List.of("user", "bot")) {
					if (history.getJSONObject(i).getString(role) != null) {
						messages.add(history.getJSONObject(i).getString(role));
					}
				}
			}
		}
		messages.addAll(contents(input.getJSONArray("messages")));
		if (input.getString("prompt") != null) {
			messages.add(input.getString("prompt"));
		}
		String answer = answer(messages);
		int prompt = messages.stream().mapToInt(LlmStub::tokenCount).sum();
		String requestId = UUID.randomUUID().toString();
		JSONObject parameters = request.getJSONObject("parameters") == null ? new JSONObject() : request.getJSONObject("parameters");
		boolean incremental = parameters.getBooleanValue("incremental_output");
		boolean sse = "enable".equalsIgnoreCase(exchange.getRequestHeaders().getFirst("X-DashScope-SSE"))
				|| String.valueOf(exchange.getRequestHeaders().getFirst("Accept")).contains("text/event-stream");
		if (!sse) {
			StubServer.json(exchange, dashScopeChunk(answer, "stop", prompt, tokenCount(answer), requestId));
			return;
		}
		stream(exchange, (out, sent) -> {
			List<String> pieces = pieces(answer);
			for (int i = 0; i < pieces.size(); i++) {
				sent.append(pieces.get(i));
				String text = incremental ? pieces.get(i) : sent.toString();
				JSONObject chunk = dashScopeChunk(text, i == pieces.size() - 1 ? "stop" : "null", prompt, tokenCount(sent.toString()), requestId);
				event(out, "id:" + (i + 1) + "\nevent:result\n:HTTP_STATUS/200\ndata:" + chunk + "\n\n");
			}
		});
	}

	private static JSONObject dashScopeChunk(String text, String finishReason, int input, int output, String requestId) {
		return new JSONObject().fluentPut("output", new JSONObject().fluentPut("choices", JSONArray.of(new JSONObject()
						.fluentPut("finish_reason", finishReason).fluentPut("message", new JSONObject().fluentPut("role", "assistant").fluentPut("content", text)))))
				.fluentPut("usage", new JSONObject().fluentPut("input_tokens", input).fluentPut("output_tokens", output).fluentPut("total_tokens", input + output))
				.fluentPut("request_id", requestId);
	}

	static void dashScopeEmbeddings(HttpExchange exchange) throws IOException {
		if (!authorized(exchange)) {
			return;
		}
		JSONObject request = JSON.parseObject(StubServer.body(exchange));
		JSONObject input = request.getJSONObject("input");
		JSONArray texts = texts(input.get("texts"));
		JSONObject parameters = request.getJSONObject("parameters") == null ? new JSONObject() : request.getJSONObject("parameters");
		int dimension = parameters.getIntValue("dimension", DEFAULT_DIMENSION);
		JSONArray embeddings = new JSONArray();
		for (int i = 0; i < texts.size(); i++) {
			embeddings.add(new JSONObject().fluentPut("text_index", i).fluentPut("embedding", embed(texts.getString(i), dimension)));
		}
		StubServer.json(exchange, new JSONObject().fluentPut("output", new JSONObject().fluentPut("embeddings", embeddings))
				.fluentPut("usage", new JSONObject().fluentPut("total_tokens", tokens(texts))).fluentPut("request_id", UUID.randomUUID().toString()));
	}

	static void dashScopeRerank(HttpExchange exchange) throws IOException {
		if (!authorized(exchange)) {
			return;
		}
		JSONObject request = JSON.parseObject(StubServer.body(exchange));
		JSONObject input = request.getJSONObject("input");
		JSONObject parameters = request.getJSONObject("parameters") == null ? new JSONObject() : request.getJSONObject("parameters");
		JSONArray documents = input.getJSONArray("documents");
		List<JSONObject> results = rerank(input.getString("query"), documents, parameters.getInteger("top_n"));
		results.forEach(r -> r.put("document", parameters.getBooleanValue("return_documents") ? new JSONObject().fluentPut("text", r.remove("document")) : null));
		StubServer.json(exchange, new JSONObject().fluentPut("output", new JSONObject().fluentPut("results", results))
				.fluentPut("usage", new JSONObject().fluentPut("total_tokens", tokenCount(input.getString("query")) + tokens(documents)))
				.fluentPut("request_id", UUID.randomUUID().toString()));
	}

	// ---- Qianfan (ERNIE) -----------------------------------------------------------------------

	private static boolean signed(HttpExchange exchange) throws IOException {
		String authorization = exchange.getRequestHeaders().getFirst("Authorization");
		String query = String.valueOf(exchange.getRequestURI().getQuery());
		// Only the shape of the credential is checked. Any bce-auth-v1 header not carrying null,
		// or any access_token query parameter, is accepted without the signature or token check
		// that Qianfan performs.
		if ((authorization == null || !authorization.startsWith("bce-auth-v1/") || authorization.startsWith("bce-auth-v1/null/"))
				&& !query.contains("access_token=")) {
			StubServer.json(exchange, new JSONObject().fluentPut("error_code", 14).fluentPut("error_msg", "IAM Certification failed"));
			return false;
		}
		return true;
	}

	static void qianfanChat(HttpExchange exchange) throws IOException {
		if (!signed(exchange)) {
			return;
		}
		JSONObject request = JSON.parseObject(StubServer.body(exchange));
		List<String> messages = contents(request.getJSONArray("messages"));
		String answer = answer(messages);
		JSONObject usage = chatUsage(messages, answer);
		String id = "as-" + UUID.randomUUID();
		if (!request.getBooleanValue("stream")) {
			StubServer.json(exchange, new JSONObject().fluentPut("id", id).fluentPut("object", "chat.completion").fluentPut("created", System.currentTimeMillis() / 1000)
					.fluentPut("result", answer).fluentPut("is_end", true).fluentPut("is_truncated", false).fluentPut("usage", usage));
			return;
		}
		stream(exchange, (out, unused) -> {
			List<String> pieces = pieces(answer);
			for (int i = 0; i <= pieces.size(); i++) {
				boolean end = i == pieces.size();
				event(out, "data: " + new JSONObject().fluentPut("id", id).fluentPut("object", "chat.completion").fluentPut("created", System.currentTimeMillis() / 1000)
						.fluentPut("sentence_id", i).fluentPut("is_end", end).fluentPut("is_truncated", false).fluentPut("need_clear_history", false)
						.fluentPut("result", end ? "" : pieces.get(i)).fluentPut("usage", usage) + "\n\n");
			}
		});
	}

	/**
	 * No services of one's own are deployed here, so the SDK keeps its built-in model endpoints.
	 */
	static void qianfanServices(HttpExchange exchange) throws IOException {
		if (signed(exchange)) {
			StubServer.json(exchange, new JSONObject().fluentPut("log_id", UUID.randomUUID().toString())
					.fluentPut("result", new JSONObject().fluentPut("common", new JSONArray()).fluentPut("custom", new JSONArray())));
		}
	}

	static void qianfanEmbeddings(HttpExchange exchange) throws IOException {
		if (!signed(exchange)) {
			return;
		}
		JSONObject request = JSON.parseObject(StubServer.body(exchange));
		JSONArray texts = texts(request.get("input"));
		JSONArray data = new JSONArray();
		for (int i = 0; i < texts.size(); i++) {
			data.add(new JSONObject().fluentPut("object", "embedding").fluentPut("index", i).fluentPut("embedding", embed(texts.getString(i), DEFAULT_DIMENSION)));
		}
		int tokens = tokens(texts);
		StubServer.json(exchange, new JSONObject().fluentPut("id", "as-" + UUID.randomUUID()).fluentPut("object", "embedding_list")
				.fluentPut("created", System.currentTimeMillis() / 1000).fluentPut("data", data)
				.fluentPut("usage", new JSONObject().fluentPut("prompt_tokens", tokens).fluentPut("total_tokens", tokens)));
	}

	static void qianfanRerank(HttpExchange exchange) throws IOException {
		if (!signed(exchange)) {
			return;
		}
		JSONObject request = JSON.parseObject(StubServer.body(exchange));
		JSONArray documents = request.getJSONArray("documents");
		int tokens = tokenCount(request.getString("query")) + tokens(documents);
		StubServer.json(exchange, new JSONObject().fluentPut("id", "as-" + UUID.randomUUID()).fluentPut("object", "rerank_list")
				.fluentPut("created", System.currentTimeMillis() / 1000)
				.fluentPut("results", rerank(request.getString("query"), documents, request.getInteger("top_n")))
				.fluentPut("usage", new JSONObject().fluentPut("prompt_tokens", tokens).fluentPut("total_tokens", tokens)));
	}
}
