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
 * Stand-in for the DingTalk open platform, both its old API host oapi.dingtalk.com and its new one
 * api.dingtalk.com, as the wiki calls them for the org sync, the DingTalk OAuth2 code login and the
 * login codes sent by the robot. Routes:
 * <ul>
 * <li>GET oapi /gettoken?appkey=&amp;appsecret= and POST api /v1.0/oauth2/accessToken {appKey, appSecret}:
 * an app token for ANY non-blank app key and secret (7200 s), usable on both hosts;
 * {@link #appOf(String)} tells which app a token was issued to. The chat-bot stand-ins rely on these
 * two routes and on appOf.</li>
 * <li>POST oapi /topapi/v2/department/listsub {dept_id} (blank = root 1), POST oapi /topapi/v2/user/list
 * {dept_id, cursor, size}: the app's organisation, users paged by cursor.</li>
 * <li>POST api /v1.0/oauth2/userAccessToken {clientId, clientSecret, code}, GET api /v1.0/contact/users/me
 * (x-acs-dingtalk-access-token): the OAuth2 code login. {@link #issueCode(String, String)} plays the
 * DingTalk login page that hands the browser a code.</li>
 * <li>POST oapi /topapi/v2/user/getbymobile {mobile}, POST api /v1.0/robot/oToMessages/batchSend
 * {robotCode, userIds, msgKey, msgParam}: finds a member by mobile and delivers robot messages to
 * members, kept per member ({@link #messages(String)}).</li>
 * </ul>
 * Directory data: app {@link #APP_KEY} holds the small organisation below; any other app is an empty
 * organisation. Every other route needs a token from one of the token routes.
 */
public class DingTalkStub {
	public static final String OAPI = "oapi.dingtalk.com";
	public static final String API = "api.dingtalk.com";
	public static final String APP_KEY = "ding-telrevel";

	private static final Map<String, String> TOKENS = new ConcurrentHashMap<>();
	private static final Map<String, String[]> CODES = new ConcurrentHashMap<>();
	private static final Map<String, String[]> USER_TOKENS = new ConcurrentHashMap<>();
	private static final Map<String, List<String>> INBOX = new ConcurrentHashMap<>();

	/** dept_id, parent_id, name */
	private static final String[][] DEPARTMENTS = {
			{"100", "1", "DT Research"},
			{"101", "100", "DT Platform"},
			{"200", "1", "DT Marketing"},
	};
	/** userid, unionId, name, dept_id, mobile, email, org_email */
	private static final String[][] MEMBERS = {
			{"dt-admin", "union-dt-admin", "Administrator", "100", "13800000000", "admin@telrevel.example", ""},
			{"dt.chen", "union-dt-chen", "Chen Jing", "100", "13800000201", "chen.jing@example.com", "chen.jing@dt.telrevel.example"},
			{"dt.liu", "union-dt-liu", "Liu Yang", "101", "13800000202", "", ""},
			{"dt.zhou", "union-dt-zhou", "Zhou Min", "101", "13800000203", "zhou.min@dt.telrevel.example", ""},
			{"dt.sun", "union-dt-sun", "Sun Hao", "200", "13800000204", "sun.hao@dt.telrevel.example", ""},
			{"dt.ma", "union-dt-ma", "Ma Lin", "200", "13800000205", "ma.lin@dt.telrevel.example", ""},
	};

	public static void register(StubServer server) {
		server.route(OAPI, "/gettoken", exchange -> {
			Map<String, String> query = StubForms.query(exchange);
			String token = newToken(query.get("appkey"), query.get("appsecret"));
			if (token == null) {
				error(exchange, 40089, "invalid appkey or appsecret");
			} else {
				ok(exchange, new JSONObject().fluentPut("access_token", token).fluentPut("expires_in", 7200));
			}
		});
		server.route(API, "/v1.0/oauth2/accessToken", exchange -> {
			JSONObject body = JSON.parseObject(StubServer.body(exchange));
			String token = newToken(body.getString("appKey"), body.getString("appSecret"));
			if (token == null) {
				failure(exchange, 400, "invalidClientIdOrSecret", "invalid appKey or appSecret");
			} else {
				StubServer.json(exchange, new JSONObject().fluentPut("accessToken", token).fluentPut("expireIn", 7200));
			}
		});
		server.route(OAPI, "/topapi/v2/department/listsub", exchange -> {
			String appKey = appOf(StubForms.query(exchange).get("access_token"));
			if (appKey == null) {
				error(exchange, 88, "invalid access_token");
				return;
			}
			String parent = JSON.parseObject(StubServer.body(exchange)).getString("dept_id");
			String parentId = StubForms.isBlank(parent) ? "1" : parent;
			JSONArray result = new JSONArray();
			for (String[] d : departments(appKey)) {
				if (d[1].equals(parentId)) {
					result.add(new JSONObject().fluentPut("dept_id", Long.valueOf(d[0])).fluentPut("parent_id", Long.valueOf(d[1])).fluentPut("name", d[2]));
				}
			}
			ok(exchange, new JSONObject().fluentPut("result", result));
		});
		server.route(OAPI, "/topapi/v2/user/list", exchange -> {
			String appKey = appOf(StubForms.query(exchange).get("access_token"));
			if (appKey == null) {
				error(exchange, 88, "invalid access_token");
				return;
			}
			JSONObject body = JSON.parseObject(StubServer.body(exchange));
			String deptId = body.getString("dept_id");
			int cursor = body.getIntValue("cursor");
			int size = body.getIntValue("size", 10);
			if (size < 1 || size > 100) {
				error(exchange, 400002, "invalid size");
				return;
			}
			List<JSONObject> all = members(appKey).stream().filter(m -> m[3].equals(deptId)).map(DingTalkStub::member).collect(Collectors.toList());
			List<JSONObject> page = all.subList(Math.min(cursor, all.size()), Math.min(cursor + size, all.size()));
			JSONObject result = new JSONObject().fluentPut("has_more", cursor + size < all.size()).fluentPut("list", page);
			if (cursor + size < all.size()) {
				result.put("next_cursor", cursor + size);
			}
			ok(exchange, new JSONObject().fluentPut("result", result));
		});
		server.route(API, "/v1.0/oauth2/userAccessToken", exchange -> {
			JSONObject body = JSON.parseObject(StubServer.body(exchange));
			String[] code = body.getString("code") == null ? null : CODES.remove(body.getString("code"));
			if (StubForms.isBlank(body.getString("clientId")) || StubForms.isBlank(body.getString("clientSecret"))) {
				failure(exchange, 400, "invalidClientIdOrSecret", "invalid clientId or clientSecret");
			} else if (code == null || !code[0].equals(body.getString("clientId"))) {
				failure(exchange, 400, "invalidAuthCode", "invalid authorization code");
			} else {
				String token = "dtu-" + UUID.randomUUID().toString().replace("-", "");
				USER_TOKENS.put(token, code);
				StubServer.json(exchange, new JSONObject().fluentPut("accessToken", token).fluentPut("refreshToken", UUID.randomUUID().toString())
						.fluentPut("expireIn", 7200));
			}
		});
		server.route(API, "/v1.0/contact/users/me", exchange -> {
			String[] user = USER_TOKENS.get(String.valueOf(exchange.getRequestHeaders().getFirst("x-acs-dingtalk-access-token")));
			String[] member = user == null ? null : findMember(user[0], m -> m[0].equals(user[1]));
			if (member == null) {
				failure(exchange, 401, "InvalidAuthentication", "invalid access token");
			} else {
				StubServer.json(exchange, new JSONObject().fluentPut("nick", member[2]).fluentPut("unionId", member[1])
						.fluentPut("openId", "open-" + member[0]).fluentPut("avatarUrl", avatar(member[0])).fluentPut("mobile", member[4])
						.fluentPut("email", member[5]).fluentPut("stateCode", "86"));
			}
		});
		server.route(OAPI, "/topapi/v2/user/getbymobile", exchange -> {
			String appKey = appOf(StubForms.query(exchange).get("access_token"));
			String mobile = JSON.parseObject(StubServer.body(exchange)).getString("mobile");
			String[] member = appKey == null ? null : findMember(appKey, m -> m[4].equals(mobile));
			if (appKey == null) {
				error(exchange, 88, "invalid access_token");
			} else if (member == null) {
				error(exchange, 60121, "user not found");
			} else {
				ok(exchange, new JSONObject().fluentPut("result", new JSONObject().fluentPut("userid", member[0])));
			}
		});
		server.route(API, "/v1.0/robot/oToMessages/batchSend", exchange -> {
			String appKey = appOf(exchange.getRequestHeaders().getFirst("x-acs-dingtalk-access-token"));
			JSONObject body = JSON.parseObject(StubServer.body(exchange));
			if (appKey == null) {
				failure(exchange, 401, "InvalidAuthentication", "invalid access token");
				return;
			}
			String content = JSON.parseObject(String.valueOf(body.getString("msgParam"))).getString("content");
			if (StubForms.isBlank(body.getString("robotCode")) || !"sampleText".equals(body.getString("msgKey")) || StubForms.isBlank(content)) {
				failure(exchange, 400, "invalidParameter", "robotCode, msgKey sampleText and msgParam.content are required");
				return;
			}
			List<String> invalid = new ArrayList<>();
			for (String userId : body.getList("userIds", String.class)) {
				if (findMember(appKey, m -> m[0].equals(userId)) == null) {
					invalid.add(userId);
				} else {
					INBOX.computeIfAbsent(userId, k -> Collections.synchronizedList(new ArrayList<>())).add(content);
				}
			}
			StubServer.json(exchange, new JSONObject().fluentPut("processQueryKey", UUID.randomUUID().toString())
					.fluentPut("invalidStaffIdList", invalid).fluentPut("flowControlledStaffIdList", new JSONArray()));
		});
	}

	/**
	 * The app a token (from either host) was issued to, or null for an unknown token.
	 */
	public static String appOf(String token) {
		return token == null ? null : TOKENS.get(token);
	}

	/**
	 * What DingTalk's login page hands back after the member signed in to the app: a one-time code.
	 */
	public static String issueCode(String appKey, String userId) {
		String code = UUID.randomUUID().toString().replace("-", "");
		CODES.put(code, new String[]{appKey, userId});
		return code;
	}

	/**
	 * The text of the robot messages delivered to a member, oldest first.
	 */
	public static List<String> messages(String userId) {
		return new ArrayList<>(INBOX.getOrDefault(userId, Collections.emptyList()));
	}

	private static String newToken(String appKey, String appSecret) {
		if (StubForms.isBlank(appKey) || StubForms.isBlank(appSecret)) {
			return null;
		}
		String token = "dt-" + UUID.randomUUID().toString().replace("-", "");
		TOKENS.put(token, appKey);
		return token;
	}

	private static List<String[]> departments(String appKey) {
		return APP_KEY.equals(appKey) ? List.of(DEPARTMENTS) : Collections.emptyList();
	}

	private static List<String[]> members(String appKey) {
		return APP_KEY.equals(appKey) ? List.of(MEMBERS) : Collections.emptyList();
	}

	private static String[] findMember(String appKey, Predicate<String[]> test) {
		return members(appKey).stream().filter(test).findFirst().orElse(null);
	}

	private static JSONObject member(String[] m) {
		return new JSONObject().fluentPut("userid", m[0]).fluentPut("unionid", m[1]).fluentPut("name", m[2])
				.fluentPut("dept_id_list", Collections.singletonList(Long.valueOf(m[3]))).fluentPut("mobile", m[4])
				.fluentPut("email", m[5]).fluentPut("org_email", m[6]).fluentPut("avatar", avatar(m[0])).fluentPut("active", true);
	}

	private static String avatar(String userId) {
		return "https://" + API + "/avatar/" + userId;
	}

	private static void ok(HttpExchange exchange, JSONObject body) throws IOException {
		JSONObject result = new JSONObject().fluentPut("errcode", 0).fluentPut("errmsg", "ok").fluentPut("request_id", UUID.randomUUID().toString());
		result.putAll(body);
		StubServer.json(exchange, result);
	}

	private static void error(HttpExchange exchange, int code, String message) throws IOException {
		StubServer.json(exchange, new JSONObject().fluentPut("errcode", code).fluentPut("errmsg", message));
	}

	/**
	 * The new API host answers errors with an HTTP error status and {code, message}.
	 */
	private static void failure(HttpExchange exchange, int status, String code, String message) throws IOException {
		StubServer.send(exchange, status, new JSONObject().fluentPut("code", code).fluentPut("message", message).toJSONString());
	}
}
