package com.telrevel.stubs;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONArray;
import com.alibaba.fastjson2.JSONObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stand-in for the Feishu (open.feishu.cn) bot side: the card kit (create a card entity, stream the
 * text of one of its elements with increasing sequence numbers, switch streaming mode off) and sending
 * an interactive message that shows a card in a chat. It keeps each card and the chat it was sent to,
 * so a run can read the answer the bot wrote (also as GET /stub/bot/chats?chat_id=...). It also plays
 * the platform's push: it encrypts an event with the app's Encrypt Key (AES-256-CBC, key SHA-256 of
 * the Encrypt Key, random IV before the cipher text, Base64) and posts it as {"encrypt":...} to the
 * callback URL (helpers below, or POST /stub/bot/push with {callbackUrl, encryptKey, appId, chatId, text}).
 * The tenant token routes belong to FeishuStub, and messages to a member go on to it.
 */
public class FeishuBotStub {
	private static final Map<String, Card> CARDS = new ConcurrentHashMap<>();
	private static final AtomicLong IDS = new AtomicLong(7_000_000_000L);
	private static final HttpClient HTTP = HttpClient.newHttpClient();

	/**
	 * A card entity: its JSON, the current text of its elements, its streaming mode and the chats it
	 * was sent to.
	 */
	public static class Card {
		public final String id;
		public final JSONObject data;
		public final Map<String, String> elements = new ConcurrentHashMap<>();
		public volatile boolean streaming;
		public volatile long sequence;
		public final List<String> updates = new ArrayList<>();
		public final List<String> chats = new ArrayList<>();

		Card(String id, JSONObject data) {
			this.id = id;
			this.data = data;
			this.streaming = data.getJSONObject("config") != null && data.getJSONObject("config").getBooleanValue("streaming_mode");
		}

		public String content() {
			return elements.get("answering");
		}

		@Override
		public String toString() {
			return "card " + id + " (streaming " + streaming + ", chats " + chats + "): " + content();
		}
	}

	public static void register(StubServer server) {
		server.route("open.feishu.cn", "/open-apis/cardkit/v1/cards", FeishuBotStub::cards);
		server.route("open.feishu.cn", "/open-apis/im/v1/messages", FeishuBotStub::messages);
		server.route("open.feishu.cn", "/stub/bot/", FeishuBotStub::control);
	}

	/**
	 * The cards sent to a chat, oldest first.
	 */
	public static List<Card> cardsIn(String chatId) {
		List<Card> list = new ArrayList<>();
		CARDS.values().stream().filter(c -> c.chats.contains(chatId)).sorted((a, b) -> a.id.compareTo(b.id)).forEach(list::add);
		return list;
	}

	private static void cards(HttpExchange exchange) throws IOException {
		if (!authorized(exchange)) {
			return;
		}
		String path = exchange.getRequestURI().getPath();
		String rest = path.substring("/open-apis/cardkit/v1/cards".length());
		String[] parts = rest.isEmpty() || rest.equals("/") ? new String[0] : rest.split("/");
		JSONObject body = JSON.parseObject(StubServer.body(exchange));
		if (parts.length == 0 && "POST".equals(exchange.getRequestMethod())) {
			if (!"card_json".equals(body.getString("type")) || !JSON.isValidObject(body.getString("data"))) {
				StubServer.json(exchange, error(300301, "invalid card json"));
				return;
			}
			Card card = new Card(String.valueOf(IDS.incrementAndGet()), JSON.parseObject(body.getString("data")));
			JSONArray elements = card.data.getJSONObject("body") == null ? null : card.data.getJSONObject("body").getJSONArray("elements");
			for (int i = 0; elements != null && i < elements.size(); i++) {
				JSONObject element = elements.getJSONObject(i);
				if (element.getString("element_id") != null) {
					card.elements.put(element.getString("element_id"), String.valueOf(element.getString("content")));
				}
			}
			CARDS.put(card.id, card);
			StubServer.json(exchange, ok(new JSONObject().fluentPut("card_id", card.id)));
			return;
		}
		Card card = parts.length > 1 ? CARDS.get(parts[1]) : null;
		if (card == null) {
			StubServer.json(exchange, error(300305, "card not found"));
			return;
		}
		synchronized (card) {
			long sequence = body.getLongValue("sequence");
			if (sequence <= card.sequence) {
				StubServer.json(exchange, error(300317, "sequence number compare failed"));
				return;
			}
			if (parts.length == 5 && "elements".equals(parts[2]) && "content".equals(parts[4]) && "PUT".equals(exchange.getRequestMethod())) {
				if (!card.elements.containsKey(parts[3])) {
					StubServer.json(exchange, error(300302, "element not found"));
				} else if (!card.streaming) {
					StubServer.json(exchange, error(300309, "streaming mode is closed"));
				} else {
					card.sequence = sequence;
					card.elements.put(parts[3], body.getString("content"));
					card.updates.add(body.getString("content"));
					StubServer.json(exchange, ok(new JSONObject()));
				}
			} else if (parts.length == 3 && "settings".equals(parts[2]) && "PATCH".equals(exchange.getRequestMethod())) {
				JSONObject config = JSON.parseObject(body.getString("settings")).getJSONObject("config");
				card.sequence = sequence;
				if (config != null && config.containsKey("streaming_mode")) {
					card.streaming = config.getBooleanValue("streaming_mode");
				}
				StubServer.json(exchange, ok(new JSONObject()));
			} else {
				StubServer.send(exchange, 404, "{\"code\":404,\"msg\":\"not found\"}");
			}
		}
	}

	private static void messages(HttpExchange exchange) throws IOException {
		if (!authorized(exchange)) {
			return;
		}
		String query = String.valueOf(exchange.getRequestURI().getQuery());
		JSONObject body = JSON.parseObject(StubServer.body(exchange));
		// Only open_id and user_id go on to a member here; Feishu also accepts union_id and email
		// as receive_id_type, which this stub answers with error 230001 instead of sending.
		if (query.contains("receive_id_type=open_id") || query.contains("receive_id_type=user_id")) {
			// a direct message to a member (the login codes): FeishuStub delivers it
			FeishuStub.directMessage(exchange, body);
			return;
		}
		if (!query.contains("receive_id_type=chat_id") || body.getString("receive_id") == null) {
			StubServer.json(exchange, error(230001, "invalid receive_id"));
			return;
		}
		// A text, post or other non-card message to a chat gets error 230001 in this stub, unlike
		// Feishu, which sends it to the chat.
		if (!"interactive".equals(body.getString("msg_type"))) {
			StubServer.json(exchange, error(230001, "only interactive cards are kept here"));
			return;
		}
		JSONObject content = JSON.parseObject(body.getString("content"));
		Card card = "card".equals(content.getString("type")) ? CARDS.get(content.getJSONObject("data").getString("card_id")) : null;
		if (card == null) {
			StubServer.json(exchange, error(230099, "card not found"));
			return;
		}
		synchronized (card) {
			card.chats.add(body.getString("receive_id"));
		}
		StubServer.json(exchange, ok(new JSONObject().fluentPut("message_id", "om_" + UUID.randomUUID().toString().replace("-", ""))
				.fluentPut("chat_id", body.getString("receive_id")).fluentPut("msg_type", "interactive")));
	}

	/**
	 * For a manual run: POST /stub/bot/push sends a text message event, GET /stub/bot/chats?chat_id=
	 * lists the cards the bot sent there.
	 */
	private static void control(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		if (path.endsWith("/push")) {
			JSONObject body = JSON.parseObject(StubServer.body(exchange));
			try {
				HttpResponse<String> response = sendText(body.getString("callbackUrl"), body.getString("encryptKey"), body.getString("appId"),
						body.getString("chatId"), body.getString("text"));
				StubServer.json(exchange, new JSONObject().fluentPut("status", response.statusCode()).fluentPut("body", response.body()));
			} catch (Exception e) {
				throw new IOException(e);
			}
		} else {
			String chatId = String.valueOf(exchange.getRequestURI().getQuery()).replaceFirst("^chat_id=", "");
			JSONArray list = new JSONArray();
			for (Card card : cardsIn(chatId)) {
				list.add(new JSONObject().fluentPut("card_id", card.id).fluentPut("content", card.content()).fluentPut("streaming", card.streaming));
			}
			StubServer.json(exchange, list);
		}
	}

	/**
	 * Posts an im.message.receive_v1 text message from a chat, as Feishu pushes it.
	 */
	public static HttpResponse<String> sendText(String callbackUrl, String encryptKey, String appId, String chatId, String text) throws Exception {
		long now = System.currentTimeMillis();
		// The header token is the fixed value verification and tenant_key is the fixed value
		// tenant, where Feishu puts the app's own Verification Token and the tenant's key.
		JSONObject event = new JSONObject()
				.fluentPut("schema", "2.0")
				.fluentPut("header", new JSONObject().fluentPut("event_id", UUID.randomUUID().toString()).fluentPut("token", "verification")
						.fluentPut("create_time", String.valueOf(now)).fluentPut("event_type", "im.message.receive_v1")
						.fluentPut("tenant_key", "tenant").fluentPut("app_id", appId))
				.fluentPut("event", new JSONObject()
						.fluentPut("sender", new JSONObject().fluentPut("sender_id", new JSONObject().fluentPut("open_id", "ou_" + chatId))
								.fluentPut("sender_type", "user").fluentPut("tenant_key", "tenant"))
						.fluentPut("message", new JSONObject().fluentPut("message_id", "om_" + UUID.randomUUID().toString().replace("-", ""))
								.fluentPut("chat_id", chatId).fluentPut("chat_type", "p2p").fluentPut("message_type", "text")
								.fluentPut("content", new JSONObject().fluentPut("text", text).toJSONString())
								.fluentPut("create_time", String.valueOf(now)).fluentPut("update_time", String.valueOf(now))));
		return push(callbackUrl, encryptKey, event);
	}

	/**
	 * Posts the url_verification request Feishu sends when the callback URL is saved.
	 */
	public static HttpResponse<String> verifyUrl(String callbackUrl, String encryptKey, String challenge) throws Exception {
		// The token is fixed here as well, where Feishu sends the app's Verification Token.
		return push(callbackUrl, encryptKey, new JSONObject().fluentPut("challenge", challenge).fluentPut("token", "verification")
				.fluentPut("type", "url_verification"));
	}

	public static HttpResponse<String> push(String callbackUrl, String encryptKey, JSONObject event) throws Exception {
		String body = new JSONObject().fluentPut("encrypt", encrypt(encryptKey, event.toJSONString())).toJSONString();
		return HTTP.send(HttpRequest.newBuilder(URI.create(callbackUrl)).header("Content-Type", "application/json")
				.POST(HttpRequest.BodyPublishers.ofString(body)).build(), HttpResponse.BodyHandlers.ofString());
	}

	public static String encrypt(String encryptKey, String plain) throws Exception {
		byte[] key = MessageDigest.getInstance("SHA-256").digest(encryptKey.getBytes(StandardCharsets.UTF_8));
		byte[] iv = new byte[16];
		new SecureRandom().nextBytes(iv);
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
		byte[] encrypted = cipher.doFinal(plain.getBytes(StandardCharsets.UTF_8));
		byte[] all = new byte[16 + encrypted.length];
		System.arraycopy(iv, 0, all, 0, 16);
		System.arraycopy(encrypted, 0, all, 16, encrypted.length);
		return Base64.getEncoder().encodeToString(all);
	}

	private static boolean authorized(HttpExchange exchange) throws IOException {
		String auth = exchange.getRequestHeaders().getFirst("Authorization");
		if (auth == null || !auth.startsWith("Bearer ") || FeishuStub.appOf(auth.substring("Bearer ".length())) == null) {
			StubServer.send(exchange, 400, error(99991663, "Invalid access token for authorization").toJSONString());
			return false;
		}
		return true;
	}

	private static JSONObject ok(JSONObject data) {
		return new JSONObject().fluentPut("code", 0).fluentPut("msg", "success").fluentPut("data", data);
	}

	private static JSONObject error(int code, String msg) {
		return new JSONObject().fluentPut("code", code).fluentPut("msg", msg);
	}
}
