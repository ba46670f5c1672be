package com.telrevel.stubs;

import com.alibaba.fastjson2.JSONObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for a company's own sign-on server at sso.example, the kind of server the wiki's
 * user-configured login URLs point at (HTTP login, website login and generic OAuth2). Routes:
 * <ul>
 * <li>POST /api/login (form account, password): checks the password and answers
 * {errCode: 200, data: {userNo, userName, email, phone, avatarUrl, sex, token}} or {errCode: 300, errMsg};
 * the token is the website session a browser would carry as a cookie. POST /api/logout (form account)
 * ends that account's website sessions. POST /api/userinfo (form token): the same user answer for a
 * live website session.</li>
 * <li>GET /oauth2/authorize?response_type=code&amp;client_id=&amp;redirect_uri=&amp;state= plus the
 * login form's username and password: redirects to redirect_uri with a one-time code and the state.
 * POST /oauth2/token (form grant_type=authorization_code, code, client_id, client_secret, redirect_uri):
 * an access token for a code issued to that client and redirect URI. GET /oauth2/userinfo?access_token=
 * (or Bearer): {username, displayName, email, phone, gender}.</li>
 * </ul>
 * Accounts: the small list below, all with password {@link #PASSWORD}.
 */
public class SsoStub {
	public static final String HOST = "sso.example";
	public static final String PASSWORD = "Sso@2024pass";

	/** account, name, email, phone, sex */
	private static final String[][] ACCOUNTS = {
			{"admin", "Administrator", "admin@telrevel.example", "13800000000", "1"},
			{"sso.admin", "Administrator", "admin@telrevel.example", "13800000000", "1"},
			{"sso.chen", "Chen Xi", "chen.xi@sso.example", "13800000401", "0"},
	};

	private static final Map<String, String> SESSIONS = new ConcurrentHashMap<>();
	private static final Map<String, String[]> CODES = new ConcurrentHashMap<>();
	private static final Map<String, String> ACCESS_TOKENS = new ConcurrentHashMap<>();

	public static void register(StubServer server) {
		server.route(HOST, "/api/login", exchange -> {
			Map<String, String> form = StubForms.decode(StubServer.body(exchange));
			String[] account = authenticate(form.get("account"), form.get("password"));
			if (account == null) {
				StubServer.json(exchange, new JSONObject().fluentPut("errCode", 300).fluentPut("errMsg", "SSO: wrong account or password"));
				return;
			}
			String token = UUID.randomUUID().toString().replace("-", "");
			SESSIONS.put(token, account[0]);
			JSONObject result = userResult(account);
			result.getJSONObject("data").put("token", token);
			StubServer.json(exchange, result);
		});
		server.route(HOST, "/api/logout", exchange -> {
			String account = StubForms.decode(StubServer.body(exchange)).get("account");
			SESSIONS.values().removeIf(a -> a.equals(account));
			StubServer.json(exchange, new JSONObject().fluentPut("errCode", 200));
		});
		server.route(HOST, "/api/userinfo", exchange -> {
			String token = StubForms.decode(StubServer.body(exchange)).get("token");
			String[] account = token == null ? null : find(SESSIONS.get(token));
			if (account == null) {
				StubServer.json(exchange, new JSONObject().fluentPut("errCode", 401).fluentPut("errMsg", "SSO: session expired"));
			} else {
				StubServer.json(exchange, userResult(account));
			}
		});
		server.route(HOST, "/oauth2/authorize", exchange -> {
			Map<String, String> query = StubForms.query(exchange);
			String[] account = authenticate(query.get("username"), query.get("password"));
			if (!"code".equals(query.get("response_type")) || StubForms.isBlank(query.get("client_id")) || StubForms.isBlank(query.get("redirect_uri"))) {
				oauthError(exchange, "invalid_request", "response_type=code, client_id and redirect_uri are required");
			} else if (account == null) {
				StubServer.send(exchange, 401, new JSONObject().fluentPut("error", "login_required")
						.fluentPut("error_description", "sign in with username and password").toJSONString());
			} else {
				String code = UUID.randomUUID().toString().replace("-", "");
				CODES.put(code, new String[]{query.get("client_id"), query.get("redirect_uri"), account[0]});
				String redirect = query.get("redirect_uri");
				redirect += (redirect.contains("?") ? "&" : "?") + "code=" + code
						+ (query.get("state") == null ? "" : "&state=" + URLEncoder.encode(query.get("state"), StandardCharsets.UTF_8));
				exchange.getResponseHeaders().set("Location", redirect);
				exchange.sendResponseHeaders(302, -1);
			}
		});
		server.route(HOST, "/oauth2/token", exchange -> {
			Map<String, String> form = StubForms.decode(StubServer.body(exchange));
			String[] code = form.get("code") == null ? null : CODES.remove(form.get("code"));
			if (!"authorization_code".equals(form.get("grant_type"))) {
				oauthError(exchange, "unsupported_grant_type", "only authorization_code is supported");
			} else if (StubForms.isBlank(form.get("client_secret"))) {
				StubServer.send(exchange, 401, new JSONObject().fluentPut("error", "invalid_client").toJSONString());
			} else if (code == null || !code[0].equals(form.get("client_id")) || !code[1].equals(form.get("redirect_uri"))) {
				oauthError(exchange, "invalid_grant", "the code is invalid, used or issued to another client");
			} else {
				String token = UUID.randomUUID().toString().replace("-", "");
				ACCESS_TOKENS.put(token, code[2]);
				StubServer.json(exchange, new JSONObject().fluentPut("access_token", token).fluentPut("token_type", "Bearer").fluentPut("expires_in", 3600));
			}
		});
		server.route(HOST, "/oauth2/userinfo", exchange -> {
			String token = StubForms.query(exchange).get("access_token");
			String authorization = exchange.getRequestHeaders().getFirst("Authorization");
			if (token == null && authorization != null && authorization.startsWith("Bearer ")) {
				token = authorization.substring(7);
			}
			String[] account = token == null ? null : find(ACCESS_TOKENS.get(token));
			if (account == null) {
				StubServer.send(exchange, 401, new JSONObject().fluentPut("error", "invalid_token").toJSONString());
			} else {
				StubServer.json(exchange, new JSONObject().fluentPut("username", account[0]).fluentPut("displayName", account[1])
						.fluentPut("email", account[2]).fluentPut("phone", account[3]).fluentPut("gender", account[4]));
			}
		});
	}

	private static String[] authenticate(String account, String password) {
		String[] found = find(account);
		return found != null && PASSWORD.equals(password) ? found : null;
	}

	private static String[] find(String account) {
		for (String[] a : ACCOUNTS) {
			if (a[0].equals(account)) {
				return a;
			}
		}
		return null;
	}

	private static JSONObject userResult(String[] a) {
		return new JSONObject().fluentPut("errCode", 200).fluentPut("data", new JSONObject().fluentPut("userNo", a[0]).fluentPut("userName", a[1])
				.fluentPut("email", a[2]).fluentPut("phone", a[3]).fluentPut("sex", Integer.valueOf(a[4]))
				.fluentPut("avatarUrl", "https://" + HOST + "/avatar/" + a[0]));
	}

	private static void oauthError(HttpExchange exchange, String error, String description) throws IOException {
		StubServer.send(exchange, 400, new JSONObject().fluentPut("error", error).fluentPut("error_description", description).toJSONString());
	}
}
