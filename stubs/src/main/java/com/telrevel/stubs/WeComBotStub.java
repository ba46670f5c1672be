package com.telrevel.stubs;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONArray;
import com.alibaba.fastjson2.JSONObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stand-in for the WeCom (qyapi.weixin.qq.com) bot side: app messages (message/send) and customer
 * service, "kf" (sync_msg over a per-account message log with cursors and the event token,
 * send_msg, send_msg_on_event with an enter_session welcome code, servicer/list and
 * service_state/trans). It records what the app sent to each user, so a run can read the answer (also
 * as GET /stub/bot/sent?touser=...). It also plays the platform's callbacks, signed and encrypted the
 * WXBizMsgCrypt way (sha1 of the sorted token, timestamp, nonce and cipher text; AES-CBC with the
 * EncodingAESKey, IV its first 16 bytes, plain text = 16 random bytes, 4-byte length, message, corp id,
 * padded to 32): URL verification, an app text message, and a customer's kf message or entering
 * the session, which the stand-in logs and announces with a kf_msg_or_event callback.
 * The token route (gettoken) belongs to WeComStub.
 */
public class WeComBotStub {
	private static final HttpClient HTTP = HttpClient.newHttpClient();
	/**
	 * Messages sent to each user or external user: {agentid|open_kfid, msgtype, content}.
	 */
	private static final Map<String, List<JSONObject>> SENT = new ConcurrentHashMap<>();
	/**
	 * The message log of each kf account, as sync_msg pages through it.
	 */
	private static final Map<String, List<JSONObject>> KF_LOG = new ConcurrentHashMap<>();
	private static final Set<String> KF_TOKENS = ConcurrentHashMap.newKeySet();
	private static final Map<String, JSONObject> WELCOME_CODES = new ConcurrentHashMap<>();
	private static final Map<String, List<JSONObject>> SERVICERS = new ConcurrentHashMap<>();
	/**
	 * open_kfid/external_userid -> {service_state, servicer_userid}.
	 */
	private static final Map<String, JSONObject> SESSIONS = new ConcurrentHashMap<>();

	public static void register(StubServer server) {
		server.route("qyapi.weixin.qq.com", "/cgi-bin/message/send", WeComBotStub::appMessage);
		server.route("qyapi.weixin.qq.com", "/cgi-bin/kf/", WeComBotStub::kf);
		server.route("qyapi.weixin.qq.com", "/stub/bot/", WeComBotStub::control);
	}

	/**
	 * What was sent to a user (app messages) or an external user (kf messages), oldest first.
	 */
	public static List<JSONObject> sentTo(String user) {
		List<JSONObject> list = SENT.getOrDefault(user, new ArrayList<>());
		synchronized (list) {
			return new ArrayList<>(list);
		}
	}

	/**
	 * The kf session of an external user: {service_state, servicer_userid}, or null.
	 */
	public static JSONObject session(String openKfId, String externalUserId) {
		return SESSIONS.get(openKfId + "/" + externalUserId);
	}

	public static void addServicer(String openKfId, String userId, int status) {
		SERVICERS.computeIfAbsent(openKfId, k -> new ArrayList<>()).add(new JSONObject().fluentPut("userid", userId).fluentPut("status", status));
	}

	private static void appMessage(HttpExchange exchange) throws IOException {
		if (!authorized(exchange)) {
			return;
		}
		JSONObject body = JSON.parseObject(StubServer.body(exchange));
		String msgtype = body.getString("msgtype");
		JSONObject payload = msgtype == null ? null : body.getJSONObject(msgtype);
		if (body.getString("touser") == null || body.getString("agentid") == null || payload == null || payload.getString("content") == null) {
			StubServer.json(exchange, error(40008, "invalid message type"));
			return;
		}
		for (String user : body.getString("touser").split("\\|")) {
			record(user, new JSONObject().fluentPut("agentid", body.getString("agentid")).fluentPut("msgtype", msgtype)
					.fluentPut("content", payload.getString("content")));
		}
		StubServer.json(exchange, error(0, "ok").fluentPut("msgid", UUID.randomUUID().toString()));
	}

	private static void kf(HttpExchange exchange) throws IOException {
		if (!authorized(exchange)) {
			return;
		}
		String action = exchange.getRequestURI().getPath().substring("/cgi-bin/kf/".length());
		if ("servicer/list".equals(action)) {
			String openKfId = query(exchange, "open_kfid");
			StubServer.json(exchange, error(0, "ok").fluentPut("servicer_list", SERVICERS.getOrDefault(openKfId, new ArrayList<>())));
			return;
		}
		JSONObject body = JSON.parseObject(StubServer.body(exchange));
		String openKfId = body.getString("open_kfid");
		switch (action) {
			case "sync_msg": {
				String cursor = body.getString("cursor");
				if (body.getString("token") != null && !KF_TOKENS.contains(body.getString("token"))) {
					StubServer.json(exchange, error(95007, "invalid msg token"));
					return;
				}
				List<JSONObject> log = KF_LOG.getOrDefault(openKfId, new ArrayList<>());
				int limit = Math.min(Math.max(body.getIntValue("limit", 1000), 1), 1000);
				JSONArray page = new JSONArray();
				int from;
				synchronized (log) {
					from = cursor == null || cursor.isEmpty() ? 0 : Integer.parseInt(cursor);
					for (int i = from; i < log.size() && page.size() < limit; i++) {
						page.add(log.get(i));
					}
					StubServer.json(exchange, error(0, "ok").fluentPut("next_cursor", String.valueOf(from + page.size()))
							.fluentPut("has_more", from + page.size() < log.size() ? 1 : 0).fluentPut("msg_list", page));
				}
				return;
			}
			case "send_msg": {
				String user = body.getString("touser");
				JSONObject session = session(openKfId, user);
				if (session != null && session.getIntValue("service_state") == 3) {
					// the session went to a person: the API may no longer write into it
					StubServer.json(exchange, error(95018, "send msg not allowed, session state invalid"));
					return;
				}
				JSONObject text = body.getJSONObject("text");
				if (user == null || openKfId == null || text == null) {
					StubServer.json(exchange, error(40058, "invalid parameter"));
					return;
				}
				record(user, new JSONObject().fluentPut("open_kfid", openKfId).fluentPut("msgtype", "text").fluentPut("content", text.getString("content")));
				String msgid = UUID.randomUUID().toString();
				log(openKfId, new JSONObject().fluentPut("msgid", msgid).fluentPut("open_kfid", openKfId).fluentPut("external_userid", user)
						.fluentPut("send_time", System.currentTimeMillis() / 1000).fluentPut("origin", 5).fluentPut("msgtype", "text").fluentPut("text", text));
				StubServer.json(exchange, error(0, "ok").fluentPut("msgid", msgid));
				return;
			}
			case "send_msg_on_event": {
				JSONObject event = WELCOME_CODES.remove(String.valueOf(body.getString("code")));
				if (event == null) {
					StubServer.json(exchange, error(95013, "invalid welcome code"));
					return;
				}
				record(event.getString("external_userid"), new JSONObject().fluentPut("open_kfid", event.getString("open_kfid"))
						.fluentPut("msgtype", body.getString("msgtype")).fluentPut("content", body.getJSONObject("text").getString("content")));
				StubServer.json(exchange, error(0, "ok").fluentPut("msgid", UUID.randomUUID().toString()));
				return;
			}
			case "service_state/trans": {
				String servicer = body.getString("servicer_userid");
				boolean known = SERVICERS.getOrDefault(openKfId, new ArrayList<>()).stream().anyMatch(s -> s.getString("userid").equals(servicer));
				if (body.getIntValue("service_state") == 3 && !known) {
					StubServer.json(exchange, error(95014, "servicer not in this kf account"));
					return;
				}
				SESSIONS.put(openKfId + "/" + body.getString("external_userid"), new JSONObject()
						.fluentPut("service_state", body.getIntValue("service_state")).fluentPut("servicer_userid", servicer));
				StubServer.json(exchange, error(0, "ok"));
				return;
			}
			default:
				StubServer.send(exchange, 404, error(404, "no such kf api").toJSONString());
		}
	}

	/**
	 * For a manual run: GET /stub/bot/sent?touser= lists what was sent to that user; POST
	 * /stub/bot/push {callbackUrl, token, aesKey, corpId, agentId, fromUser, text} sends an app text
	 * message, or with openKfId and externalUserId instead of agentId and fromUser a customer's kf message.
	 */
	private static void control(HttpExchange exchange) throws IOException {
		if (!exchange.getRequestURI().getPath().endsWith("/push")) {
			StubServer.json(exchange, sentTo(query(exchange, "touser")));
			return;
		}
		JSONObject b = JSON.parseObject(StubServer.body(exchange));
		try {
			HttpResponse<String> response = b.getString("openKfId") == null
					? sendText(b.getString("callbackUrl"), b.getString("token"), b.getString("aesKey"), b.getString("corpId"), b.getString("agentId"),
							b.getString("fromUser"), b.getString("text"))
					: customerSays(b.getString("callbackUrl"), b.getString("token"), b.getString("aesKey"), b.getString("corpId"), b.getString("openKfId"),
							b.getString("externalUserId"), b.getString("text"));
			StubServer.json(exchange, new JSONObject().fluentPut("status", response.statusCode()).fluentPut("body", response.body()));
		} catch (Exception e) {
			throw new IOException(e);
		}
	}

	/**
	 * The GET WeCom sends when the callback URL is saved; the reply must be the decrypted echostr.
	 */
	public static HttpResponse<String> verifyUrl(String callbackUrl, String token, String aesKey, String corpId, String echo) throws Exception {
		String timestamp = String.valueOf(System.currentTimeMillis() / 1000);
		String nonce = UUID.randomUUID().toString().substring(0, 8);
		String encrypted = encrypt(aesKey, corpId, echo);
		String url = callbackUrl + "?msg_signature=" + sign(token, timestamp, nonce, encrypted) + "&timestamp=" + timestamp
				+ "&nonce=" + nonce + "&echostr=" + URLEncoder.encode(encrypted, StandardCharsets.UTF_8);
		return HTTP.send(HttpRequest.newBuilder(URI.create(url)).GET().build(), HttpResponse.BodyHandlers.ofString());
	}

	/**
	 * A user's text message to an app (agentId), as WeCom posts it.
	 */
	public static HttpResponse<String> sendText(String callbackUrl, String token, String aesKey, String corpId, String agentId,
												String fromUser, String text) throws Exception {
		String xml = "<xml><ToUserName><![CDATA[" + corpId + "]]></ToUserName><FromUserName><![CDATA[" + fromUser + "]]></FromUserName>"
				+ "<CreateTime>" + System.currentTimeMillis() / 1000 + "</CreateTime><MsgType><![CDATA[text]]></MsgType>"
				+ "<Content><![CDATA[" + text + "]]></Content><MsgId>" + Math.abs(new SecureRandom().nextLong()) + "</MsgId>"
				+ "<AgentID>" + agentId + "</AgentID></xml>";
		return push(callbackUrl, token, aesKey, corpId, agentId, xml);
	}

	/**
	 * A customer writes to a kf account: the message joins the account's log and WeCom announces it
	 * with a kf_msg_or_event callback (no AgentID on the envelope).
	 */
	public static HttpResponse<String> customerSays(String callbackUrl, String token, String aesKey, String corpId, String openKfId,
													String externalUserId, String text) throws Exception {
		long now = System.currentTimeMillis() / 1000;
		log(openKfId, new JSONObject().fluentPut("msgid", UUID.randomUUID().toString()).fluentPut("open_kfid", openKfId)
				.fluentPut("external_userid", externalUserId).fluentPut("send_time", now).fluentPut("origin", 3).fluentPut("msgtype", "text")
				.fluentPut("text", new JSONObject().fluentPut("content", text)));
		return announce(callbackUrl, token, aesKey, corpId, openKfId, now);
	}

	/**
	 * A customer opens the kf chat: an enter_session event with a welcome code.
	 */
	public static HttpResponse<String> customerEnters(String callbackUrl, String token, String aesKey, String corpId, String openKfId,
													  String externalUserId) throws Exception {
		long now = System.currentTimeMillis() / 1000;
		String code = UUID.randomUUID().toString().replace("-", "");
		JSONObject event = new JSONObject().fluentPut("event_type", "enter_session").fluentPut("open_kfid", openKfId)
				.fluentPut("external_userid", externalUserId).fluentPut("welcome_code", code);
		WELCOME_CODES.put(code, event);
		log(openKfId, new JSONObject().fluentPut("msgid", UUID.randomUUID().toString()).fluentPut("send_time", now).fluentPut("origin", 4)
				.fluentPut("msgtype", "event").fluentPut("event", event));
		return announce(callbackUrl, token, aesKey, corpId, openKfId, now);
	}

	private static HttpResponse<String> announce(String callbackUrl, String token, String aesKey, String corpId, String openKfId, long time) throws Exception {
		String eventToken = "ENC" + UUID.randomUUID().toString().replace("-", "");
		KF_TOKENS.add(eventToken);
		String xml = "<xml><ToUserName><![CDATA[" + corpId + "]]></ToUserName><CreateTime>" + time + "</CreateTime>"
				+ "<MsgType><![CDATA[event]]></MsgType><Event><![CDATA[kf_msg_or_event]]></Event>"
				+ "<Token><![CDATA[" + eventToken + "]]></Token><OpenKfId><![CDATA[" + openKfId + "]]></OpenKfId></xml>";
		return push(callbackUrl, token, aesKey, corpId, null, xml);
	}

	/**
	 * Encrypts and signs a plain XML message and posts its envelope to the callback URL.
	 */
	public static HttpResponse<String> push(String callbackUrl, String token, String aesKey, String corpId, String agentId, String xml) throws Exception {
		String timestamp = String.valueOf(System.currentTimeMillis() / 1000);
		String nonce = UUID.randomUUID().toString().substring(0, 8);
		String encrypted = encrypt(aesKey, corpId, xml);
		String envelope = "<xml><ToUserName><![CDATA[" + corpId + "]]></ToUserName>"
				+ (agentId == null ? "" : "<AgentID><![CDATA[" + agentId + "]]></AgentID>")
				+ "<Encrypt><![CDATA[" + encrypted + "]]></Encrypt></xml>";
		String url = callbackUrl + "?msg_signature=" + sign(token, timestamp, nonce, encrypted) + "&timestamp=" + timestamp + "&nonce=" + nonce;
		return HTTP.send(HttpRequest.newBuilder(URI.create(url)).header("Content-Type", "text/xml")
				.POST(HttpRequest.BodyPublishers.ofString(envelope)).build(), HttpResponse.BodyHandlers.ofString());
	}

	public static String sign(String token, String timestamp, String nonce, String encrypted) throws Exception {
		String[] parts = {token, timestamp, nonce, encrypted};
		Arrays.sort(parts);
		return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-1").digest(String.join("", parts).getBytes(StandardCharsets.UTF_8)));
	}

	public static String encrypt(String aesKey, String corpId, String text) throws Exception {
		byte[] key = Base64.getDecoder().decode(aesKey + "=");
		byte[] random = new byte[16];
		new SecureRandom().nextBytes(random);
		byte[] msg = text.getBytes(StandardCharsets.UTF_8);
		byte[] receiveId = corpId.getBytes(StandardCharsets.UTF_8);
		int length = 16 + 4 + msg.length + receiveId.length;
		int pad = 32 - length % 32;
		ByteBuffer plain = ByteBuffer.allocate(length + pad).put(random).putInt(msg.length).put(msg).put(receiveId);
		for (int i = 0; i < pad; i++) {
			plain.put((byte) pad);
		}
		Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
		cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(Arrays.copyOfRange(key, 0, 16)));
		return Base64.getEncoder().encodeToString(cipher.doFinal(plain.array()));
	}

	private static void log(String openKfId, JSONObject message) {
		List<JSONObject> log = KF_LOG.computeIfAbsent(openKfId, k -> new ArrayList<>());
		synchronized (log) {
			log.add(message);
		}
	}

	private static void record(String user, JSONObject message) {
		List<JSONObject> list = SENT.computeIfAbsent(user, k -> new ArrayList<>());
		synchronized (list) {
			list.add(message);
		}
	}

	private static String query(HttpExchange exchange, String name) {
		for (String pair : String.valueOf(exchange.getRequestURI().getRawQuery()).split("&")) {
			if (pair.startsWith(name + "=")) {
				return java.net.URLDecoder.decode(pair.substring(name.length() + 1), StandardCharsets.UTF_8);
			}
		}
		return null;
	}

	private static boolean authorized(HttpExchange exchange) throws IOException {
		if (WeComStub.corpOf(query(exchange, "access_token")) == null) {
			StubServer.json(exchange, error(40014, "invalid access_token"));
			return false;
		}
		return true;
	}

	private static JSONObject error(int code, String msg) {
		return new JSONObject().fluentPut("errcode", code).fluentPut("errmsg", msg);
	}
}
