/*
 * Drives the running server over HTTP the way a browser would: one HttpClient shares a
 * CookieManager, so the session cookie from a login travels with every later call made through the
 * same client. Requests are form-encoded, and post parses each answer as JSON. login must run on
 * the client that later needs the session.
 */
package com.telrevel.doc;

import cn.hutool.crypto.SecureUtil;
import cn.hutool.crypto.asymmetric.KeyType;
import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONObject;

import java.net.CookieManager;
import java.net.HttpCookie;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * An HTTP client for the running server that keeps its cookies, as a browser does.
 */
public class WikiClient {
	public static final String ADMIN = "admin";
	public static final String ADMIN_PASSWORD = "Admin@123456";

	/**
	 * Scheme, loopback host and port; request paths are appended to it unchanged.
	 */
	private final String base;
	private final CookieManager cookies = new CookieManager();
	private final HttpClient http;

	public WikiClient(int port) {
		this.base = "http://127.0.0.1:" + port;
		this.http = HttpClient.newBuilder().cookieHandler(cookies).build();
	}

	public static Map<String, Object> params(Object... keyValues) {
		Map<String, Object> map = new LinkedHashMap<>();
		// Pairs the arguments as key, value, key, value; an odd count throws on the missing value,
		// and a repeated key overwrites the earlier value but keeps its first position.
		for (int i = 0; i < keyValues.length; i += 2) {
			map.put((String) keyValues[i], keyValues[i + 1]);
		}
		return map;
	}

	public HttpResponse<byte[]> send(String method, String path, Map<String, Object> form) throws Exception {
		String body = form == null ? "" : form.entrySet().stream()
				.map(e -> e.getKey() + "=" + URLEncoder.encode(String.valueOf(e.getValue()), StandardCharsets.UTF_8))
				.collect(Collectors.joining("&"));
		HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(base + path));
		// A GET carries no body, so any form passed with it is dropped and parameters must go in
		// the path.
		if ("GET".equals(method)) {
			request.GET();
		} else {
			request.header("Content-Type", "application/x-www-form-urlencoded")
					.method(method, HttpRequest.BodyPublishers.ofString(body));
		}
		return http.send(request.build(), HttpResponse.BodyHandlers.ofByteArray());
	}

	public JSONObject post(String path, Object... keyValues) throws Exception {
		return JSON.parseObject(new String(send("POST", path, params(keyValues)).body(), StandardCharsets.UTF_8));
	}

	public String cookie(String name) {
		return cookies.getCookieStore().getCookies().stream().filter(c -> c.getName().equals(name))
				.map(HttpCookie::getValue).findFirst().orElse(null);
	}

	/**
	 * Logs in the way the login page does: fetch a session and RSA key, encrypt the password with it.
	 */
	public JSONObject login(String username, String password) throws Exception {
		JSONObject config = post("/loginConfig").getJSONObject("data");
		// The sessionId must go back with the encrypted password, so both come from the same
		// loginConfig answer.
		String encrypted = SecureUtil.rsa(null, config.getString("publicKey")).encryptBase64(password, KeyType.PublicKey);
		return post("/login", "username", username, "password", encrypted, "sessionId", config.getString("sessionId"));
	}

	public WikiClient loginAdmin() throws Exception {
		JSONObject result = login(ADMIN, ADMIN_PASSWORD);
		// Returns this so a test can chain client().loginAdmin(); any errCode other than 200 stops
		// the test here.
		if (result.getIntValue("errCode") != 200) {
			throw new IllegalStateException("admin login failed: " + result);
		}
		return this;
	}
}
