package com.telrevel.stubs;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONArray;
import com.alibaba.fastjson2.JSONObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;
import java.util.stream.Collectors;

/**
 * Stand-in for the Feishu open platform at open.feishu.cn, as the wiki calls it for the org sync, the
 * Feishu OAuth2 code login and the login codes sent as direct messages. Routes:
 * <ul>
 * <li>POST /open-apis/auth/v3/tenant_access_token/internal and /open-apis/auth/v3/app_access_token/internal
 * {app_id, app_secret} (JSON or form body): a tenant (and app) access token for ANY non-blank app id and
 * secret (expire 7200); {@link #appOf(String)} tells which app a tenant or app token was issued to.
 * The chat-bot stand-ins rely on these two routes and on appOf.</li>
 * <li>GET /open-apis/contact/v3/departments/{id}/children (root "0") and GET
 * /open-apis/contact/v3/users/find_by_department?department_id=, both paged by page_size and page_token:
 * the app's organisation.</li>
 * <li>POST /open-apis/authen/v1/oidc/access_token {grant_type, code} (Bearer app token), GET
 * /open-apis/authen/v1/user_info (Bearer user token): the OAuth2 code login.
 * {@link #issueCode(String, String)} plays the Feishu login page that hands the browser a code.</li>
 * <li>POST /open-apis/contact/v3/users/batch_get_id {mobiles}: finds members by mobile. Text messages to a
 * member (POST /open-apis/im/v1/messages?receive_id_type=open_id|user_id, a route FeishuBotStub serves)
 * are delivered by {@link #directMessage} and kept per receive id ({@link #messages(String)}).</li>
 * </ul>
 * Directory data: app {@link #APP_ID} holds the small organisation below; any other app is an empty
 * organisation. Every other route needs a Bearer token from the token routes.
 */
public class FeishuStub {
	public static final String HOST = "open.feishu.cn";
	public static final String APP_ID = "cli-telrevel";

	private static final Map<String, String> TOKENS = new ConcurrentHashMap<>();
	private static final Map<String, String[]> CODES = new ConcurrentHashMap<>();
	private static final Map<String, String[]> USER_TOKENS = new ConcurrentHashMap<>();
	private static final Map<String, List<String>> INBOX = new ConcurrentHashMap<>();

	/** open_department_id, parent open_department_id, name */
	private static final String[][] DEPARTMENTS = {
			{"od-fs-design", "0", "FS Design"},
			{"od-fs-ux", "od-fs-design", "FS UX"},
			{"od-fs-ops", "0", "FS Operations"},
	};
	/** user_id, open_id, name, open_department_id, mobile, email, enterprise_email */
	private static final String[][] MEMBERS = {
			{"fs-admin", "ou_fs_admin", "Administrator", "od-fs-design", "13800000000", "admin@telrevel.example", ""},
			{"fs.qian", "ou_fs_qian", "Qian Li", "od-fs-design", "13800000301", "qian.li@fs.telrevel.example", ""},
			{"fs.wu", "ou_fs_wu", "Wu Gang", "od-fs-ux", "13800000302", "", "wu.gang@fs.telrevel.example"},
			{"fs.zheng", "ou_fs_zheng", "Zheng Yu", "od-fs-ops", "13800000303", "zheng.yu@fs.telrevel.example", ""},
	};

	public static void register(StubServer server) {
		server.route(HOST, "/open-apis/auth/v3/tenant_access_token/internal", exchange -> {
			JSONObject app = appCredentials(exchange);
			String token = newToken(app.getString("app_id"), app.getString("app_secret"));
			if (token == null) {
				error(exchange, 400, 10003, "invalid param");
			} else {
				StubServer.json(exchange, new JSONObject().fluentPut("code", 0).fluentPut("msg", "ok")
						.fluentPut("tenant_access_token", token).fluentPut("expire", 7200));
			}
		});
		server.route(HOST, "/open-apis/auth/v3/app_access_token/internal", exchange -> {
			JSONObject app = appCredentials(exchange);
			String token = newToken(app.getString("app_id"), app.getString("app_secret"));
			if (token == null) {
				error(exchange, 400, 10003, "invalid param");
			} else {
				StubServer.json(exchange, new JSONObject().fluentPut("code", 0).fluentPut("msg", "ok").fluentPut("app_access_token", token)
						.fluentPut("tenant_access_token", token).fluentPut("expire", 7200));
			}
		});
		server.route(HOST, "/open-apis/contact/v3/departments/", exchange -> {
			String appId = bearerApp(exchange);
			String[] path = exchange.getRequestURI().getPath().split("/");
			if (appId == null) {
				error(exchange, 400, 99991663, "Invalid access token for authorization");
			} else if (path.length != 7 || !"children".equals(path[6])) {
				error(exchange, 404, 1, "not found");
			} else {
				List<JSONObject> children = departments(appId).stream().filter(d -> d[1].equals(path[5]))
						.map(d -> new JSONObject().fluentPut("name", d[2]).fluentPut("open_department_id", d[0])
								.fluentPut("department_id", d[0].substring(3)).fluentPut("parent_department_id", d[1]))
						.collect(Collectors.toList());
				page(exchange, children);
			}
		});
		server.route(HOST, "/open-apis/contact/v3/users/find_by_department", exchange -> {
			String appId = bearerApp(exchange);
			String departmentId = StubForms.query(exchange).get("department_id");
			if (appId == null) {
				error(exchange, 400, 99991663, "Invalid access token for authorization");
			} else if (departments(appId).stream().noneMatch(d -> d[0].equals(departmentId))) {
				error(exchange, 400, 40011, "department not found");
			} else {
				page(exchange, members(appId).stream().filter(m -> m[3].equals(departmentId)).map(FeishuStub::member).collect(Collectors.toList()));
			}
		});
		server.route(HOST, "/open-apis/authen/v1/oidc/access_token", exchange -> {
			String appId = bearerApp(exchange);
			JSONObject body = JSON.parseObject(StubServer.body(exchange));
			String[] code = body.getString("code") == null ? null : CODES.remove(body.getString("code"));
			if (appId == null) {
				error(exchange, 400, 99991663, "Invalid access token for authorization");
			} else if (code == null || !code[0].equals(appId) || !"authorization_code".equals(body.getString("grant_type"))) {
				error(exchange, 400, 20003, "invalid code");
			} else {
				String token = "u-" + UUID.randomUUID().toString().replace("-", "");
				USER_TOKENS.put(token, code);
				data(exchange, new JSONObject().fluentPut("access_token", token).fluentPut("refresh_token", UUID.randomUUID().toString())
						.fluentPut("token_type", "Bearer").fluentPut("expires_in", 6900));
			}
		});
		server.route(HOST, "/open-apis/authen/v1/user_info", exchange -> {
			String[] user = USER_TOKENS.get(bearer(exchange));
			String[] member = user == null ? null : findMember(user[0], m -> m[0].equals(user[1]));
			if (member == null) {
				error(exchange, 401, 99991668, "Invalid access token");
			} else {
				data(exchange, new JSONObject().fluentPut("name", member[2]).fluentPut("avatar_url", avatar(member[0]))
						.fluentPut("open_id", member[1]).fluentPut("user_id", member[0]).fluentPut("mobile", member[4])
						.fluentPut("email", member[5]).fluentPut("enterprise_email", member[6]));
			}
		});
		server.route(HOST, "/open-apis/contact/v3/users/batch_get_id", exchange -> {
			String appId = bearerApp(exchange);
			if (appId == null) {
				error(exchange, 400, 99991663, "Invalid access token for authorization");
				return;
			}
			boolean openId = !"user_id".equals(StubForms.query(exchange).get("user_id_type"));
			JSONArray list = new JSONArray();
			for (String mobile : JSON.parseObject(StubServer.body(exchange)).getList("mobiles", String.class)) {
				String[] member = findMember(appId, m -> m[4].equals(mobile));
				JSONObject item = new JSONObject().fluentPut("mobile", mobile);
				if (member != null) {
					item.put("user_id", openId ? member[1] : member[0]);
				}
				list.add(item);
			}
			data(exchange, new JSONObject().fluentPut("user_list", list));
		});
	}

	/**
	 * Delivers a message sent with POST /open-apis/im/v1/messages to a member (receive_id_type open_id
	 * or user_id). FeishuBotStub serves that route and hands such messages (all but chats) over here.
	 */
	public static void directMessage(HttpExchange exchange, JSONObject body) throws IOException {
		String appId = bearerApp(exchange);
		String idType = StubForms.query(exchange).get("receive_id_type");
		String receiveId = body.getString("receive_id");
		if (appId == null) {
			error(exchange, 400, 99991663, "Invalid access token for authorization");
		} else if (!("open_id".equals(idType) || "user_id".equals(idType)) || StubForms.isBlank(receiveId)
				|| !"text".equals(body.getString("msg_type")) || StubForms.isBlank(body.getString("content"))) {
			error(exchange, 400, 230001, "Your request contains an invalid request parameter");
		} else if (findMember(appId, m -> receiveId.equals("open_id".equals(idType) ? m[1] : m[0])) == null) {
			error(exchange, 400, 230013, "Bot has NO availability to this user");
		} else {
			INBOX.computeIfAbsent(receiveId, k -> Collections.synchronizedList(new ArrayList<>()))
					.add(JSON.parseObject(body.getString("content")).getString("text"));
			data(exchange, new JSONObject().fluentPut("message_id", "om_" + UUID.randomUUID().toString().replace("-", ""))
					.fluentPut("msg_type", "text").fluentPut("chat_id", "oc_" + receiveId));
		}
	}

	/**
	 * The app a tenant or app access token was issued to, or null for an unknown token.
	 */
	public static String appOf(String token) {
		return token == null ? null : TOKENS.get(token);
	}

	/**
	 * What Feishu's login page hands back after the member authorised the app: a one-time code.
	 */
	public static String issueCode(String appId, String userId) {
		String code = UUID.randomUUID().toString().replace("-", "");
		CODES.put(code, new String[]{appId, userId});
		return code;
	}

	/**
	 * The text of the messages delivered to a member's receive id, oldest first.
	 */
	public static List<String> messages(String receiveId) {
		return new ArrayList<>(INBOX.getOrDefault(receiveId, Collections.emptyList()));
	}

	private static JSONObject appCredentials(HttpExchange exchange) throws IOException {
		String body = StubServer.body(exchange);
		return body.trim().startsWith("{") ? JSON.parseObject(body) : new JSONObject(StubForms.decode(body));
	}

	private static String newToken(String appId, String appSecret) {
		if (StubForms.isBlank(appId) || StubForms.isBlank(appSecret)) {
			return null;
		}
		String token = "t-" + UUID.randomUUID().toString().replace("-", "");
		TOKENS.put(token, appId);
		return token;
	}

	private static String bearer(HttpExchange exchange) {
		String authorization = exchange.getRequestHeaders().getFirst("Authorization");
		return authorization != null && authorization.startsWith("Bearer ") ? authorization.substring(7) : null;
	}

	private static String bearerApp(HttpExchange exchange) {
		return appOf(bearer(exchange));
	}

	/**
	 * One page of items by page_size (default 10, at most 50) and page_token (the offset this stand-in hands out).
	 */
	private static void page(HttpExchange exchange, List<JSONObject> items) throws IOException {
		Map<String, String> query = StubForms.query(exchange);
		int size = StubForms.isBlank(query.get("page_size")) ? 10 : Integer.parseInt(query.get("page_size"));
		int from = StubForms.isBlank(query.get("page_token")) ? 0 : Integer.parseInt(query.get("page_token"));
		if (size < 1 || size > 50) {
			error(exchange, 400, 99992402, "page_size is invalid");
			return;
		}
		boolean more = from + size < items.size();
		JSONObject data = new JSONObject().fluentPut("has_more", more)
				.fluentPut("items", items.subList(Math.min(from, items.size()), Math.min(from + size, items.size())));
		if (more) {
			data.put("page_token", String.valueOf(from + size));
		}
		data(exchange, data);
	}

	private static List<String[]> departments(String appId) {
		return APP_ID.equals(appId) ? List.of(DEPARTMENTS) : Collections.emptyList();
	}

	private static List<String[]> members(String appId) {
		return APP_ID.equals(appId) ? List.of(MEMBERS) : Collections.emptyList();
	}

	private static String[] findMember(String appId, Predicate<String[]> test) {
		return members(appId).stream().filter(test).findFirst().orElse(null);
	}

	private static JSONObject member(String[] m) {
		String avatar = avatar(m[0]);
		return new JSONObject().fluentPut("user_id", m[0]).fluentPut("open_id", m[1]).fluentPut("name", m[2])
				.fluentPut("department_ids", Collections.singletonList(m[3])).fluentPut("mobile", m[4]).fluentPut("email", m[5])
				.fluentPut("enterprise_email", m[6]).fluentPut("avatar", new JSONObject().fluentPut("avatar_72", avatar + "?s=72")
						.fluentPut("avatar_240", avatar + "?s=240").fluentPut("avatar_640", avatar + "?s=640").fluentPut("avatar_origin", avatar));
	}

	private static String avatar(String userId) {
		return "https://" + HOST + "/avatar/" + userId;
	}

	private static void data(HttpExchange exchange, JSONObject data) throws IOException {
		StubServer.json(exchange, new JSONObject().fluentPut("code", 0).fluentPut("msg", "success").fluentPut("data", data));
	}

	private static void error(HttpExchange exchange, int status, int code, String message) throws IOException {
		StubServer.send(exchange, status, new JSONObject().fluentPut("code", code).fluentPut("msg", message).toJSONString());
	}
}
