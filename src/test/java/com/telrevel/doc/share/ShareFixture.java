package com.telrevel.doc.share;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONArray;
import com.alibaba.fastjson2.JSONObject;
import com.telrevel.doc.WikiClient;
import com.telrevel.doc.WikiServerTest;
import com.telrevel.doc.enums.ErrorMessage;

import java.net.CookieManager;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang3.ArrayUtils;
import org.springframework.boot.web.context.WebServerApplicationContext;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * Spaces and pages the sharing tests read publicly. Unlicensed, only one space can be open for
 * public reading (the lowest id with open_doc = 1): {@link #openSpace} makes one per run and takes
 * that place for it.
 */
abstract class ShareFixture extends WikiServerTest {
	private static JSONObject openSpace;

	static String unique(String prefix) {
		return prefix + System.nanoTime();
	}

	static JSONObject ok(JSONObject result) {
		assertEquals(200, result.getIntValue("errCode"), result.toString());
		return result;
	}

	static JSONObject data(JSONObject result) {
		return ok(result).getJSONObject("data");
	}

	static JSONArray rows(JSONObject result) {
		return ok(result).getJSONArray("data");
	}

	static void refused(ErrorMessage expected, JSONObject result) {
		assertEquals(expected.getMessage(), result.getString("errMsg"), result.toString());
	}

	static JSONObject createSpace(WikiClient admin, String name) throws Exception {
		return data(admin.post("/doc-wiki/space/update", "name", name, "uuid", unique("s"), "type", 1));
	}

	static long createPage(WikiClient admin, long spaceId, long parentId, String name, String content) throws Exception {
		return data(admin.post("/doc-wiki/page/update", "spaceId", spaceId, "parentId", parentId, "name", name,
				"editorType", 2, "content", content, "preview", content)).getLongValue("id");
	}

	static JSONObject share(WikiClient admin, long spaceId, Object... settings) throws Exception {
		return admin.post("/doc-wiki/space/updateSpaceShare", ArrayUtils.addAll(new Object[]{"id", spaceId, "openDoc", 1}, settings));
	}

	/**
	 * The run's open space {id, uuid, name, parentId, childId}: pages "Guide" > "Install", no
	 * password. A space another test left open is closed first, since it would hold the only place.
	 */
	static synchronized JSONObject openSpace(WikiClient admin) throws Exception {
		if (openSpace == null) {
			JSONObject space = createSpace(admin, unique("Open handbook "));
			long spaceId = space.getLongValue("id");
			long parentId = createPage(admin, spaceId, 0, "Guide", "<p>Welcome to the handbook guide</p>");
			long childId = createPage(admin, spaceId, parentId, "Install", "<p>Install the zebrafish package first</p>");
			openSpace = JSON.parseObject(JSON.toJSONString(Map.of("id", spaceId, "uuid", space.getString("uuid"),
					"name", space.getString("name"), "parentId", parentId, "childId", childId)));
		}
		for (Long other : bean(JdbcTemplate.class).queryForList(
				"select id from wiki_space where open_doc = 1 and del_flag = 0 and id <> ?", Long.class, openSpace.getLongValue("id"))) {
			ok(admin.post("/doc-wiki/space/updateSpaceShare", "id", other, "openDoc", 0));
		}
		ok(share(admin, openSpace.getLongValue("id"), "shareEnablePassword", 0, "shareEnableProbation", 0, "shareEnablePayment", 0));
		return openSpace;
	}

	static Reader reader(String ip) {
		return new Reader(((WebServerApplicationContext) context()).getWebServer().getPort(), ip);
	}

	/**
	 * A browser without a login, seen by the server at the given IP (X-Forwarded-For), keeping its cookies.
	 */
	static class Reader {
		final String base;
		String ip;
		final HttpClient http = HttpClient.newBuilder().cookieHandler(new CookieManager()).build();

		Reader(int port, String ip) {
			this.base = "http://127.0.0.1:" + port;
			this.ip = ip;
		}

		HttpResponse<byte[]> send(String method, String path, String contentType, String body) throws Exception {
			HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(base + path)).header("X-Forwarded-For", ip);
			if ("GET".equals(method)) {
				request.GET();
			} else {
				request.header("Content-Type", contentType).method(method, HttpRequest.BodyPublishers.ofString(body));
			}
			return http.send(request.build(), HttpResponse.BodyHandlers.ofByteArray());
		}

		/**
		 * Gives the share password of a space (or page) or integrate: kind "space" or "integrate".
		 */
		JSONObject unlock(String kind, String key, String password) throws Exception {
			return open("validatePassword", kind, key, "password", password);
		}

		/**
		 * A call of the public API, /doc-wiki/open-api/...
		 */
		JSONObject open(String action, Object... keyValues) throws Exception {
			String body = WikiClient.params(keyValues).entrySet().stream()
					.map(e -> e.getKey() + "=" + URLEncoder.encode(String.valueOf(e.getValue()), StandardCharsets.UTF_8))
					.collect(Collectors.joining("&"));
			return JSON.parseObject(new String(send("POST", "/doc-wiki/open-api/" + action, "application/x-www-form-urlencoded", body).body(),
					StandardCharsets.UTF_8));
		}
	}
}
