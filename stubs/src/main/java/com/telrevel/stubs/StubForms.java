package com.telrevel.stubs;

import com.sun.net.httpserver.HttpExchange;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Reads query strings and form bodies for the stand-ins (not a stand-in itself).
 */
final class StubForms {
	private StubForms() {
	}

	static Map<String, String> query(HttpExchange exchange) {
		return decode(exchange.getRequestURI().getRawQuery());
	}

	/**
	 * Decodes "a=1&b=2" (a query string or an application/x-www-form-urlencoded body).
	 */
	static Map<String, String> decode(String form) {
		Map<String, String> map = new LinkedHashMap<>();
		if (form != null && !form.isEmpty()) {
			for (String pair : form.split("&")) {
				int eq = pair.indexOf('=');
				String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
				map.put(key, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		}
		return map;
	}

	/**
	 * Blank, or the text "null" that a caller writes for an unset value.
	 */
	static boolean isBlank(String value) {
		return value == null || value.trim().isEmpty() || "null".equals(value);
	}
}
