package com.telrevel.stubs;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONObject;
import com.sun.net.httpserver.HttpExchange;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

/**
 * Stand-in for the WeCom (企业微信) server API at qyapi.weixin.qq.com, as the wiki calls it for the
 * org sync, the WeCom OAuth2 code login and the login codes sent as app messages. Routes:
 * <ul>
 * <li>GET /cgi-bin/gettoken?corpid=&amp;corpsecret= : an access token for ANY non-blank corp id and
 * secret (expires_in 7200); {@link #corpOf(String)} tells which corp a token was issued to. The
 * chat-bot stand-ins rely on this route and on corpOf.</li>
 * <li>GET /cgi-bin/department/list, GET /cgi-bin/user/list?department_id= : the corp's directory.</li>
 * <li>GET /cgi-bin/auth/getuserinfo?code= (code to userid and user_ticket), GET /cgi-bin/user/get?userid=,
 * POST /cgi-bin/auth/getuserdetail {user_ticket} : the OAuth2 code login. A code is what WeCom hands
 * the browser after the member authorised the app; {@link #issueCode(String, String)} plays that part.</li>
 * <li>POST /cgi-bin/user/getuserid {mobile}: finds a member by mobile (the login code is then sent with
 * /cgi-bin/message/send, which WeComBotStub serves and records per member).</li>
 * </ul>
 * Directory data: corp {@link #CORP_ID} holds the small organisation below; any other corp is an
 * empty directory (only its root department). Every other route needs a token from gettoken.
 */
public class WeComStub {
	public static final String HOST = "qyapi.weixin.qq.com";
	public static final String CORP_ID = "ww-telrevel";

	private static final Map<String, String> TOKENS = new ConcurrentHashMap<>();
	private static final Map<String, String[]> CODES = new ConcurrentHashMap<>();
	private static final Map<String, String[]> TICKETS = new ConcurrentHashMap<>();

	/** id, parentid, name, order */
	private static final String[][] DEPARTMENTS = {
			{"1", "0", "Telrevel WX", "1"},
			{"2", "1", "WX Engineering", "2"},
			{"3", "2", "WX Backend", "1"},
			{"4", "1", "WX Sales", "1"},
	};
	/** userid, name, department, mobile, email, gender, status (1 active, 4 not activated, 5 left) */
	private static final String[][] MEMBERS = {
			{"wx-admin", "Administrator", "2", "13800000000", "admin@telrevel.example", "1", "1"},
			{"WX.Zhang", "Zhang Wei", "2", "13800000101", "zhang.wei@wx.telrevel.example", "1", "1"},
			{"wx.li", "Li Na", "3", "13800000102", "li.na@wx.telrevel.example", "2", "1"},
			{"wx.wang", "Wang Fang", "4", "13800000103", "", "2", "4"},
			{"wx.gone", "Zhao Lei", "4", "13800000104", "zhao.lei@wx.telrevel.example", "1", "5"},
	};

	public static void register(StubServer server) {
		server.route(HOST, "/cgi-bin/gettoken", exchange -> {
			Map<String, String> query = StubForms.query(exchange);
			String corpId = query.get("corpid");
			if (StubForms.isBlank(corpId) || StubForms.isBlank(query.get("corpsecret"))) {
				error(exchange, 40013, "invalid corpid or corpsecret");
				return;
			}
			String token = "wx-" + UUID.randomUUID().toString().replace("-", "");
			TOKENS.put(token, corpId);
			ok(exchange, new JSONObject().fluentPut("access_token", token).fluentPut("expires_in", 7200));
		});
		server.route(HOST, "/cgi-bin/department/list", exchange -> {
			String corpId = corpOf(StubForms.query(exchange).get("access_token"));
			if (corpId == null) {
				error(exchange, 40014, "invalid access_token");
				return;
			}
			List<JSONObject> departments = new ArrayList<>();
			for (String[] d : departments(corpId)) {
				departments.add(new JSONObject().fluentPut("id", Long.valueOf(d[0])).fluentPut("parentid", Long.valueOf(d[1]))
						.fluentPut("name", d[2]).fluentPut("order", Long.valueOf(d[3])));
			}
			ok(exchange, new JSONObject().fluentPut("department", departments));
		});
		server.route(HOST, "/cgi-bin/user/list", exchange -> {
			Map<String, String> query = StubForms.query(exchange);
			String corpId = corpOf(query.get("access_token"));
			if (corpId == null) {
				error(exchange, 40014, "invalid access_token");
				return;
			}
			String departmentId = query.get("department_id");
			if (departments(corpId).stream().noneMatch(d -> d[0].equals(departmentId))) {
				error(exchange, 60123, "invalid party id");
				return;
			}
			List<JSONObject> users = members(corpId).stream().filter(m -> m[2].equals(departmentId))
					.map(WeComStub::member).collect(Collectors.toList());
			ok(exchange, new JSONObject().fluentPut("userlist", users));
		});
		server.route(HOST, "/cgi-bin/auth/getuserinfo", exchange -> {
			Map<String, String> query = StubForms.query(exchange);
			String corpId = corpOf(query.get("access_token"));
			String[] code = query.get("code") == null ? null : CODES.remove(query.get("code"));
			if (corpId == null) {
				error(exchange, 40014, "invalid access_token");
			} else if (code == null || !code[0].equals(corpId)) {
				error(exchange, 40029, "invalid code");
			} else {
				String ticket = UUID.randomUUID().toString();
				TICKETS.put(ticket, code);
				ok(exchange, new JSONObject().fluentPut("userid", code[1]).fluentPut("user_ticket", ticket).fluentPut("expires_in", 1800));
			}
		});
		server.route(HOST, "/cgi-bin/user/get", exchange -> {
			Map<String, String> query = StubForms.query(exchange);
			String corpId = corpOf(query.get("access_token"));
			String[] member = corpId == null ? null : findMember(corpId, m -> m[0].equals(query.get("userid")));
			if (corpId == null) {
				error(exchange, 40014, "invalid access_token");
			} else if (member == null) {
				error(exchange, 60111, "userid not found");
			} else {
				// the contact fields (mobile, email, avatar, gender) come only from getuserdetail
				ok(exchange, new JSONObject().fluentPut("userid", member[0]).fluentPut("name", member[1])
						.fluentPut("department", Collections.singletonList(Long.valueOf(member[2]))).fluentPut("status", Integer.valueOf(member[6])));
			}
		});
		server.route(HOST, "/cgi-bin/auth/getuserdetail", exchange -> {
			String corpId = corpOf(StubForms.query(exchange).get("access_token"));
			String[] ticket = TICKETS.get(String.valueOf(JSON.parseObject(StubServer.body(exchange)).getString("user_ticket")));
			String[] member = ticket == null || !ticket[0].equals(corpId) ? null : findMember(corpId, m -> m[0].equals(ticket[1]));
			if (corpId == null) {
				error(exchange, 40014, "invalid access_token");
			} else if (member == null) {
				error(exchange, 40130, "invalid user_ticket");
			} else {
				ok(exchange, new JSONObject().fluentPut("userid", member[0]).fluentPut("gender", member[5]).fluentPut("mobile", member[3])
						.fluentPut("email", member[4]).fluentPut("avatar", avatar(member[0])));
			}
		});
		server.route(HOST, "/cgi-bin/user/getuserid", exchange -> {
			String corpId = corpOf(StubForms.query(exchange).get("access_token"));
			String mobile = JSON.parseObject(StubServer.body(exchange)).getString("mobile");
			String[] member = corpId == null ? null : findMember(corpId, m -> m[3].equals(mobile));
			if (corpId == null) {
				error(exchange, 40014, "invalid access_token");
			} else if (member == null) {
				error(exchange, 46004, "user no exist");
			} else {
				ok(exchange, new JSONObject().fluentPut("userid", member[0]));
			}
		});
	}

	/**
	 * The corp an access token was issued to, or null for an unknown token.
	 */
	public static String corpOf(String token) {
		return token == null ? null : TOKENS.get(token);
	}

	/**
	 * What WeCom's authorize page hands back after the member authorised the corp's app: a one-time code.
	 */
	public static String issueCode(String corpId, String userId) {
		String code = UUID.randomUUID().toString().replace("-", "");
		CODES.put(code, new String[]{corpId, userId});
		return code;
	}

	private static List<String[]> departments(String corpId) {
		if (CORP_ID.equals(corpId)) {
			return List.of(DEPARTMENTS);
		}
		return Collections.singletonList(new String[]{"1", "0", corpId, "1"});
	}

	private static List<String[]> members(String corpId) {
		return CORP_ID.equals(corpId) ? List.of(MEMBERS) : Collections.emptyList();
	}

	private static String[] findMember(String corpId, java.util.function.Predicate<String[]> test) {
		return members(corpId).stream().filter(test).findFirst().orElse(null);
	}

	private static JSONObject member(String[] m) {
		return new JSONObject().fluentPut("userid", m[0]).fluentPut("name", m[1])
				.fluentPut("department", Collections.singletonList(Long.valueOf(m[2]))).fluentPut("mobile", m[3])
				.fluentPut("email", m[4]).fluentPut("gender", m[5]).fluentPut("status", Integer.valueOf(m[6]))
				.fluentPut("avatar", avatar(m[0]));
	}

	private static String avatar(String userId) {
		return "https://" + HOST + "/avatar/" + userId;
	}

	private static void ok(HttpExchange exchange, JSONObject body) throws java.io.IOException {
		JSONObject result = new JSONObject(new LinkedHashMap<>()).fluentPut("errcode", 0).fluentPut("errmsg", "ok");
		result.putAll(body);
		StubServer.json(exchange, result);
	}

	private static void error(HttpExchange exchange, int code, String message) throws java.io.IOException {
		StubServer.json(exchange, new JSONObject().fluentPut("errcode", code).fluentPut("errmsg", message));
	}
}
