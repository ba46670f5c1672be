/*
 * Helpers shared by the ops tests: unique names, statistics day keys, and spaces and pages created
 * through the HTTP API. Each call is checked with ok, so a failed request stops the test with the
 * full response as the message.
 */
package com.telrevel.doc.ops;

import static org.junit.jupiter.api.Assertions.assertEquals;

import cn.hutool.core.date.DateField;
import cn.hutool.core.date.DateTime;
import com.alibaba.fastjson2.JSONObject;
import com.telrevel.doc.WikiClient;
import com.telrevel.doc.WikiServerTest;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Spaces and pages made through the app for the statistics, webhook and daily-work tests.
 */
abstract class OpsSupport extends WikiServerTest {
	/**
	 * Shared counter, so two names made in the same nanosecond still differ.
	 */
	private static final AtomicInteger SEQ = new AtomicInteger();

	static String unique(String prefix) {
		return prefix + "-" + System.nanoTime() + "-" + SEQ.incrementAndGet();
	}

	/**
	 * The day key the statistics use (yyyyMMdd) for today plus the offset.
	 */
	static int day(int offset) {
		// Offsets by day of year, so the result is a true calendar day across month and year ends.
		// The eight-digit yyyyMMdd text parses into an int.
		return Integer.parseInt(DateTime.now().offset(DateField.DAY_OF_YEAR, offset).toString("yyyyMMdd"));
	}

	static JSONObject ok(JSONObject result) {
		// errCode 200 marks success. Any other code fails the test.
		assertEquals(200, result.getIntValue("errCode"), result.toString());
		return result;
	}

	static long newSpace(WikiClient admin, String name) throws Exception {
		return ok(admin.post("/doc-wiki/space/update", "name", name, "type", 1)).getJSONObject("data").getLongValue("id");
	}

	static long newPage(WikiClient admin, long spaceId, String name) throws Exception {
		return ok(admin.post("/doc-wiki/page/update", "spaceId", spaceId, "name", name, "editorType", 2,
				"content", "<p>" + name + "</p>", "preview", name)).getJSONObject("data").getLongValue("id");
	}
}
