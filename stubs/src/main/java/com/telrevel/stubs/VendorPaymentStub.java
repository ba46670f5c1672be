package com.telrevel.stubs;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import javax.crypto.Cipher;

/**
 * Stand-in for the vendor's billing and licence-check servers behind paid reading (not the real
 * service): license.example, vendor.example and vendor-portal.example under
 * /doc-wiki/open-api/payment/.
 * <ul>
 * <li>validateAuthCode ({authCode}): the licence check. This stand-in has issued no payment auth
 * code, so every code is refused (ok answer with data 0; the wiki accepts only data 1).</li>
 * <li>createOrder ({wareName, warePassword, warePrice, authCode, visitUrl, version}): keeps the
 * order in memory as unpaid (status 1) and answers its number, a payment form and the ware password
 * encrypted with this stand-in's own RSA key, which the wiki can't read with the vendor's key.</li>
 * <li>orderStatus ({orderNo, force, authCode}): the stored status of a known order; nothing here
 * ever pays one, so it stays 1 (unpaid). An unknown order is a failure.</li>
 * </ul>
 */
public class VendorPaymentStub {
	private static final String PREFIX = "/doc-wiki/open-api/payment/";
	private static final Set<String> ISSUED_AUTH_CODES = Set.of();
	private static final Map<String, JSONObject> ORDERS = new ConcurrentHashMap<>();
	private static final AtomicLong ORDER_SEQ = new AtomicLong(System.currentTimeMillis());
	private static final KeyPair KEYS = newKeys();

	public static void register(StubServer server) {
		for (String host : new String[]{"license.example", "vendor.example", "vendor-portal.example"}) {
			server.route(host, PREFIX, VendorPaymentStub::handle);
		}
	}

	private static void handle(HttpExchange exchange) throws IOException {
		String action = exchange.getRequestURI().getPath().substring(PREFIX.length());
		JSONObject body = parse(StubServer.body(exchange));
		if (body == null) {
			StubServer.json(exchange, result(400, "body is not JSON or a form", null));
			return;
		}
		switch (action) {
			case "validateAuthCode":
				String authCode = body.getString("authCode");
				if (authCode == null || authCode.isBlank()) {
					StubServer.json(exchange, result(400, "authCode is required", null));
				} else {
					StubServer.json(exchange, result(200, null, ISSUED_AUTH_CODES.contains(authCode) ? 1 : 0));
				}
				break;
			case "createOrder":
				createOrder(exchange, body);
				break;
			case "orderStatus":
				JSONObject order = ORDERS.get(String.valueOf(body.getString("orderNo")));
				if (order == null) {
					StubServer.json(exchange, result(404, "order not found", null));
				} else {
					StubServer.json(exchange, result(200, null, order.getIntValue("status")));
				}
				break;
			default:
				StubServer.send(exchange, 404, JSON.toJSONString(result(404, "unknown payment call " + action, null)));
		}
	}

	private static void createOrder(HttpExchange exchange, JSONObject body) throws IOException {
		for (String field : new String[]{"wareName", "warePassword", "warePrice", "authCode"}) {
			if (body.get(field) == null || String.valueOf(body.get(field)).isBlank()) {
				StubServer.json(exchange, result(400, field + " is required", null));
				return;
			}
		}
		String orderNo = "SO" + ORDER_SEQ.incrementAndGet();
		JSONObject order = new JSONObject();
		order.put("orderNo", orderNo);
		order.put("wareName", body.getString("wareName"));
		order.put("warePrice", body.getLong("warePrice"));
		order.put("status", 1);
		ORDERS.put(orderNo, order);
		Map<String, Object> data = new LinkedHashMap<>();
		data.put("orderNo", orderNo);
		data.put("warePassword", encrypt(body.getString("warePassword")));
		data.put("warePaymentInfo", JSON.toJSONString(Map.of("wareName", order.getString("wareName"), "warePrice", order.getLong("warePrice"))));
		data.put("paymentForm", "<form method=\"post\" action=\"https://vendor-portal.example/pay/" + orderNo + "\"></form>");
		StubServer.json(exchange, result(200, null, data));
	}

	private static Map<String, Object> result(int errCode, String errMsg, Object data) {
		Map<String, Object> result = new LinkedHashMap<>();
		result.put("errCode", errCode);
		result.put("errMsg", errMsg);
		result.put("data", data);
		return result;
	}

	/**
	 * The wiki posts its fields as a form (hutool's post of a map); a JSON body is read as well.
	 */
	private static JSONObject parse(String body) {
		if (body.trim().startsWith("{")) {
			try {
				return JSON.parseObject(body);
			} catch (Exception e) {
				return null;
			}
		}
		JSONObject form = new JSONObject();
		for (String pair : body.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		}
		return form;
	}

	private static String encrypt(String text) {
		try {
			Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
			cipher.init(Cipher.ENCRYPT_MODE, KEYS.getPrivate());
			return Base64.getEncoder().encodeToString(cipher.doFinal(text.getBytes(StandardCharsets.UTF_8)));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private static KeyPair newKeys() {
		try {
			KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
			generator.initialize(1024);
			return generator.generateKeyPair();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}
}
