/*
 * Checks the server-side fetch, proxy, API-doc runner and document-editor endpoints against a
 * local HttpServer whose three fixed routes return known bodies, status codes and headers. The
 * server starts once before all tests on a free port, and every test builds its target URLs from
 * the shared remoteBase. The echo route reflects the method, token, content type, cookie and body
 * back as JSON, so the runner test can check exactly what the wiki sent. The editor test rewrites
 * the system and storage settings, verifies a JWT by hand and then replays the document server's
 * save callback.
 */
package com.telrevel.doc.share;

import static com.telrevel.doc.enums.ErrorMessage.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.telrevel.doc.WikiClient;
import com.telrevel.doc.release.MessageUtil;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLEncoder;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Base64;
import java.util.List;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Fetching and proxying a URL, the API-doc runner, and the OnlyOffice editor's config and save
 * callback, against an HTTP server the test starts on 127.0.0.1 (in the OnlyOffice case it plays
 * the document server handing out the edited file).
 */
class FetchAndOfficeTest extends ShareFixture {
	/**
	 * Created in startRemote and stopped in stopRemote; the fields are static because JUnit calls
	 * both lifecycle methods once per class.
	 */
	private static HttpServer remote;
	private static String remoteBase;

	@BeforeAll
	static void startRemote() throws IOException {
		// Port 0 lets the system pick a free port, so the real port is read back from getAddress
		// to build remoteBase.
		remote = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		remote.createContext("/notes.txt", exchange -> reply(exchange, 200, "text/plain; charset=UTF-8", "plain notes for the wiki"));
		remote.createContext("/edited.txt", exchange -> reply(exchange, 200, "text/plain", "edited in the document server"));
		remote.createContext("/echo", exchange -> {
			exchange.getResponseHeaders().add("Set-Cookie", "session=s-42; Path=/");
			exchange.getResponseHeaders().add("X-Echo", "yes");
			// String.valueOf turns an absent header into the text null, because Map.of rejects
			// null values and the handler would fail instead of answering.
			reply(exchange, 201, "application/json", JSON.toJSONString(Map.of("method", exchange.getRequestMethod(),
					"token", String.valueOf(exchange.getRequestHeaders().getFirst("X-Token")),
					"type", String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type")),
					"cookie", String.valueOf(exchange.getRequestHeaders().getFirst("Cookie")),
					"body", new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8))));
		});
		remote.start();
		remoteBase = "http://127.0.0.1:" + remote.getAddress().getPort();
	}

	@AfterAll
	static void stopRemote() {
		remote.stop(0);
	}

	/**
	 * The content length comes from the UTF-8 bytes, not the string length. Closing the exchange
	 * ends the response so the client sees it complete.
	 */
	private static void reply(HttpExchange exchange, int status, String type, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, bytes.length);
		exchange.getResponseBody().write(bytes);
		exchange.close();
	}

	@Test
	void remoteContentIsFetchedAndProxied() throws Exception {
		Reader reader = reader("10.6.6.1");
		assertEquals("plain notes for the wiki", ok(reader.open("request/get", "url", remoteBase + "/notes.txt")).getString("data"));
		// No route matches /missing, so the local server answers 404, and the fetch call puts that
		// status into the CONTENT_FETCH_FAILED message.
		assertEquals(MessageUtil.getMessage(CONTENT_FETCH_FAILED, 404),
				reader.open("request/get", "url", remoteBase + "/missing").getString("errMsg"));

		// The proxy is called as a raw GET with the target URL encoded into the query, so its body
		// and Content-Type come back as the remote sent them rather than wrapped in JSON.
		String query = "/doc-wiki/open-api/request/proxy?url=" + URLEncoder.encode(remoteBase + "/notes.txt", StandardCharsets.UTF_8);
		HttpResponse<byte[]> proxied = reader.send("GET", query, null, null);
		assertEquals(200, proxied.statusCode());
		assertEquals("plain notes for the wiki", new String(proxied.body(), StandardCharsets.UTF_8));
		assertTrue(proxied.headers().firstValue("Content-Type").orElse("").startsWith("text/plain"));
		// The remote status is passed through: the missing file makes the proxy itself answer 404.
		assertEquals(404, reader.send("GET", query.replace("notes.txt", "missing"), null, null).statusCode());
	}

	@Test
	void apiDocRunnerSendsTheRequest() throws Exception {
		Reader reader = reader("10.6.6.2");
		// The runner takes headers and cookies as JSON arrays of code/value pairs and a typed
		// body. The echo shows them arriving as X-Token t-1, Cookie sid=c-1 and the raw JSON body.
		JSONObject run = data(reader.open("api/query", "url", remoteBase + "/echo", "method", "post",
				"headerParam", "[{\"code\":\"X-Token\",\"value\":\"t-1\"}]", "cookieParam", "[{\"code\":\"sid\",\"value\":\"c-1\"}]",
				"bodyParamType", "json", "bodyParam", "{\"q\":1}"));
		assertEquals(201, run.getIntValue("status"), run.toString());
		JSONObject echoed = JSON.parseObject(run.getString("data"));
		assertEquals(List.of("POST", "t-1", "sid=c-1", "{\"q\":1}"), List.of(echoed.getString("method"), echoed.getString("token"),
				echoed.getString("cookie"), echoed.getString("body")));
		assertTrue(echoed.getString("type").startsWith("application/json"));
		// The remote's response headers and Set-Cookie come back parsed: the header list holds
		// X-Echo, and the first cookie's value is s-42 from session=s-42.
		assertTrue(run.getJSONArray("headers").toString().toLowerCase().contains("x-echo"), run.toString());
		assertEquals("s-42", run.getJSONArray("cookies").getJSONObject(0).getString("value"));

		// A request to port 1 of the loopback address comes back as data with an errorCode rather
		// than as a refused call.
		assertEquals(1, data(reader.open("api/query", "url", "http://127.0.0.1:1/none")).getIntValue("errorCode"));
	}

	@Test
	void onlyOfficeConfigIsSignedAndTheCallbackStoresTheFile() throws Exception {
		WikiClient admin = client().loginAdmin();
		String secret = unique("oo-secret-");
		JSONObject edit = data(admin.post("/system/config/getEditConfig"));
		// The current editable config is read first and only the needed keys are changed, so the
		// update sends every other setting back unchanged.
		JSONObject setting = edit.getJSONObject("systemSetting").fluentPut("onlyOfficeEnable", true).fluentPut("onlyOfficeSecret", secret);
		// the saved file goes to disk storage under the build folder
		JSONObject storage = edit.getJSONObject("wikiStorage").fluentPut("fileStorageType", "disk").fluentPut("uploadPath",
				Path.of(System.getProperty("jdk.net.hosts.file")).toAbsolutePath().getParent().resolve("wiki-files").toString());
		// The upload folder is a wiki-files sibling of the file named by the jdk.net.hosts.file
		// property; Path.of throws a NullPointerException if that property is unset.
		ok(admin.post("/system/config/updateConfig", "systemSetting", setting.toJSONString(), "wikiStorage", storage.toJSONString()));

		long spaceId = createSpace(admin, unique("Office ")).getLongValue("id");
		// editorType 5 with a txt extension makes a document page whose content is the editor JSON
		// holding key k-1; the save callback later replaces that content.
		long pageId = data(admin.post("/doc-wiki/page/update", "spaceId", spaceId, "parentId", 0, "name", "Report", "editorType", 5,
				"fileExtension", "txt", "content", "{\"key\":\"k-1\"}")).getLongValue("id");
		// The reader client's base URL plus a slash is passed as _ and becomes the prefix of both
		// the document URL and the callback URL in the returned config.
		String domain = reader("10.6.6.3").base + "/";
		JSONObject config = data(admin.post("/doc-wiki/open-api/getOnlyofficeConfig", "pageId", pageId, "mode", "edit", "fileType", "txt",
				"key", "k-1", "url", "doc-wiki/file/report.txt", "_", domain));
		assertEquals(domain + "doc-wiki/file/report.txt", config.getJSONObject("document").getString("url"));
		String callbackUrl = config.getJSONObject("editorConfig").getString("callbackUrl");
		assertTrue(callbackUrl.startsWith(domain + "doc-wiki/open-api/onlyOffice/callback?pageId=" + pageId), callbackUrl);
		// the token is an HS256 JWT over the document and editor config, signed with the secret
		String[] jwt = config.getString("token").split("\\.");
		// The signature is recomputed as HMAC-SHA256 over header.payload with the secret and
		// Base64url-encoded without padding, and it must equal the third segment exactly.
		Mac mac = Mac.getInstance("HmacSHA256");
		mac.init(new SecretKeySpec(secret.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
		String signature = Base64.getUrlEncoder().withoutPadding().encodeToString(mac.doFinal((jwt[0] + "." + jwt[1]).getBytes(StandardCharsets.UTF_8)));
		assertEquals(signature, jwt[2]);
		// The payload segment, Base64url-decoded, carries the callback URL with this page's id.
		assertTrue(new String(Base64.getUrlDecoder().decode(jwt[1]), StandardCharsets.UTF_8).contains("callback?pageId=" + pageId));

		// a reader without a login gets no callback (no editing) and sees no page he has no access to
		Reader reader = reader("10.6.6.3");
		// Without a pageId the config is built from the given url alone, and for the anonymous
		// reader editorConfig has no callbackUrl.
		assertNull(data(reader.open("getOnlyofficeConfig", "mode", "edit", "url", remoteBase + "/notes.txt"))
				.getJSONObject("editorConfig").get("callbackUrl"));
		refused(NO_PERMISSION_TO_VIEW_DOCUMENT, reader.open("getOnlyofficeConfig", "pageId", pageId, "mode", "view"));

		// the document server saves: it posts the callback with the URL of the edited file
		String path = callbackUrl.substring(domain.length() - 1);
		// Status 2 in the body is the finished save the callback acts on; the edited file is
		// served by the local /edited.txt route.
		String saved = "{\"status\":2,\"key\":\"k-1\",\"url\":\"" + remoteBase + "/edited.txt\"}";
		// A callback whose accessToken value is replaced answers error 1, while the unaltered path
		// right after answers error 0.
		assertEquals("{\"error\": 1}", new String(reader.send("POST", path.replaceAll("accessToken=[^&]*", "accessToken=forged"),
				"application/json", saved).body(), StandardCharsets.UTF_8));
		assertEquals("{\"error\": 0}", new String(reader.send("POST", path, "application/json", saved).body(), StandardCharsets.UTF_8));
		// The page content now holds new editor JSON: a key other than k-1, fileType txt and the
		// url of the stored copy.
		JSONObject content = JSON.parseObject(data(admin.post("/doc-wiki/page/detail", "id", pageId)).getString("content"));
		assertNotEquals("k-1", content.getString("key"), "a finished save gives the document a new key");
		assertEquals("txt", content.getString("fileType"));
		// the stored file, read back from disk through the fetch call
		assertEquals("edited in the document server", ok(reader.open("request/get", "url", content.getString("url"))).getString("data"));
	}
}
