/*
 * Runs a local HTTP receiver for the whole class. Each post to /hook/<name> is parsed as JSON,
 * tagged with its path, queued in POSTS and answered with a fixed JSON body that the webhook log
 * must record. Tests register webhooks under unique names, trigger page events through the API,
 * and use nextPost to take that webhook's posts from the shared queue. Sending and logging happen
 * after the triggering call returns, so waitForLogs polls the wiki_webhook_log table until the
 * expected count appears. events sorts the logged types because log rows may land out of event
 * order.
 */
package com.telrevel.doc.ops;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONArray;
import com.alibaba.fastjson2.JSONObject;
import com.sun.net.httpserver.HttpServer;
import com.telrevel.doc.WikiClient;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * Page events of a space post to its webhooks (here a local HTTP receiver) and are logged, within
 * the webhook's frequency limit.
 */
class WebhookTest extends OpsSupport {
	/**
	 * Static, so the static BeforeAll and AfterAll methods can share it.
	 */
	private static HttpServer receiver;
	/**
	 * Shared by all tests and webhooks. Posts for other webhooks that nextPost takes off the queue
	 * are dropped.
	 */
	private static final BlockingQueue<JSONObject> POSTS = new LinkedBlockingQueue<>();

	@BeforeAll
	static void startReceiver() throws Exception {
		// Port 0 lets the system pick a free port, which hookUrl reads back. A backlog of 0 means
		// the system default.
		receiver = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		receiver.createContext("/hook", exchange -> {
			JSONObject post = JSON.parseObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
			// Stored with the post so nextPost can tell which webhook it was sent to.
			post.put("path", exchange.getRequestURI().getPath());
			POSTS.add(post);
			// A fixed answer body; the log assertion looks for this exact text.
			byte[] answer = "{\"received\":true}".getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, answer.length);
			exchange.getResponseBody().write(answer);
			exchange.close();
		});
		receiver.start();
	}

	@AfterAll
	static void stopReceiver() {
		receiver.stop(0);
	}

	private static String hookUrl(String name) {
		// Each webhook gets its own path, e.g. /hook/hook-123-4, so one receiver serves them all.
		return "http://127.0.0.1:" + receiver.getAddress().getPort() + "/hook/" + name;
	}

	/**
	 * The next post to this webhook (posts are sent after the call that caused them returns).
	 */
	private static JSONObject nextPost(String name) throws InterruptedException {
		// Waits up to 15 s for each post. Posts for other webhooks are consumed and discarded; a
		// timeout ends the loop with an AssertionError.
		for (JSONObject post; (post = POSTS.poll(15, TimeUnit.SECONDS)) != null; ) {
			if (post.getString("path").endsWith("/" + name)) {
				return post;
			}
		}
		throw new AssertionError("no post to webhook " + name);
	}

	private static long addWebhook(WikiClient admin, long space, String name, String events, int frequency) throws Exception {
		// A frequency of 0 means no limit; the other test passes 5, a five-minute window for
		// repeats of an event.
		ok(admin.post("/doc-wiki/webhook-config/update", "spaceId", space, "notifyName", name, "notifyUrl", hookUrl(name),
				"notifyEvents", events, "notifyFrequency", frequency));
		// The id is read back from the list, matched by the unique name.
		JSONArray hooks = ok(admin.post("/doc-wiki/webhook-config/list", "spaceId", space)).getJSONArray("data");
		return hooks.stream().map(JSONObject.class::cast).filter(h -> name.equals(h.getString("notifyName")))
				.findFirst().orElseThrow().getLongValue("id");
	}

	private static List<Map<String, Object>> logs(long webhookId) {
		// Ordered by id, so callers get insertion order until events() sorts it.
		return bean(JdbcTemplate.class).queryForList("select * from wiki_webhook_log where webhook_id = ? order by id", webhookId);
	}

	@Test
	void creatingAndEditingAPagePostToTheWebhookAndAreLogged() throws Exception {
		WikiClient admin = client().loginAdmin();
		String spaceName = unique("hooked");
		long space = newSpace(admin, spaceName);
		String hook = unique("hook");
		long webhookId = addWebhook(admin, space, hook, "create,update", 0);

		String pageName = unique("announced");
		long page = newPage(admin, space, pageName);
		// Blocks until the create post arrives, since it is sent after newPage returns.
		JSONObject created = nextPost(hook);
		assertEquals("create", created.getString("event"));
		assertEquals(page, created.getLongValue("pageId"));
		assertEquals(pageName, created.getString("pageName"));
		assertEquals(spaceName, created.getString("spaceName"));
		assertEquals(1L, created.getLongValue("userId"));

		ok(admin.post("/doc-wiki/page/update", "id", page, "content", "<p>changed</p>", "preview", "changed"));
		assertEquals("update", nextPost(hook).getString("event"));

		// the log holds what was sent and what the receiver answered
		List<Map<String, Object>> logs = waitForLogs(webhookId, 2);
		assertEquals(List.of("create", "update"), events(logs));
		Map<String, Object> createLog = logs.stream().filter(l -> "create".equals(l.get("event_type"))).findFirst().orElseThrow();
		assertEquals(hookUrl(hook), createLog.get("notify_url"));
		assertTrue(String.valueOf(createLog.get("log_content")).contains(pageName));
		// The logged content includes both the page name sent and the receiver's fixed answer.
		assertTrue(String.valueOf(createLog.get("log_content")).contains("{\"received\":true}"));
	}

	@Test
	void frequencyLimitSkipsRepeatsOfTheSameEvent() throws Exception {
		WikiClient admin = client().loginAdmin();
		long space = newSpace(admin, unique("limited"));
		String hook = unique("limited-hook");
		long webhookId = addWebhook(admin, space, hook, "create,update,comment", 5);

		long page = newPage(admin, space, unique("busy-page"));
		assertEquals("create", nextPost(hook).getString("event"));
		ok(admin.post("/doc-wiki/page/update", "id", page, "content", "<p>first edit</p>", "preview", "first"));
		assertEquals("update", nextPost(hook).getString("event"));
		// Waits until the first update post is logged, since the existing comment below measures
		// the limit from that logged post.
		waitForLogs(webhookId, 2);
		// within 5 minutes of the logged update post, another update isn't sent; another event is
		ok(admin.post("/doc-wiki/page/update", "id", page, "content", "<p>second edit</p>", "preview", "second"));
		ok(admin.post("/doc-wiki/page/comment/update", "pageId", page, "content", "a comment"));
		assertEquals("comment", nextPost(hook).getString("event"));
		// Three logs, not four: the second update left no log entry.
		assertEquals(List.of("comment", "create", "update"), events(waitForLogs(webhookId, 3)));

		// without the limit the next edit is sent again
		ok(admin.post("/doc-wiki/webhook-config/update", "id", webhookId, "notifyFrequency", 0));
		ok(admin.post("/doc-wiki/page/update", "id", page, "content", "<p>third edit</p>", "preview", "third"));
		assertEquals("update", nextPost(hook).getString("event"));
		// The fourth log is the third edit.
		assertEquals(4, waitForLogs(webhookId, 4).size());
	}

	/**
	 * The logged event types, sorted: each post is logged once its receiver answered, so not
	 * necessarily in the order the events happened.
	 */
	private static List<String> events(List<Map<String, Object>> logs) {
		// String.valueOf turns a null event_type into the text "null" rather than throwing.
		return logs.stream().map(l -> String.valueOf(l.get("event_type"))).sorted().toList();
	}

	private static List<Map<String, Object>> waitForLogs(long webhookId, int count) throws InterruptedException {
		List<Map<String, Object>> logs = logs(webhookId);
		// Polls at most 50 × 100 ms, about 5 s. On timeout it returns whatever it has, and the
		// caller's size or content assertion fails.
		for (int i = 0; i < 50 && logs.size() < count; i++) {
			Thread.sleep(100);
			logs = logs(webhookId);
		}
		assertNotNull(logs);
		return logs;
	}
}
