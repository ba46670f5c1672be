package com.telrevel.stubs;

import com.alibaba.fastjson2.JSON;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the outside hosts the wiki calls (not a real service of any of them): one HTTPS
 * listener on port 443 of a loopback address, with the certificate in stubs/stubs.p12, handing each
 * request to the stand-in registered for its Host header and the longest matching path prefix. The server reaches it through
 * jdk.net.hosts.file (stubs/hosts) and trusts it through stubs/truststore.p12.
 */
public class StubServer {
	private final Map<String, HttpHandler> routes = new ConcurrentHashMap<>();
	private HttpsServer server;

	/**
	 * Serves the requests to that host whose path starts with the prefix ("/" for all).
	 */
	public StubServer route(String host, String pathPrefix, HttpHandler handler) {
		routes.put(host + pathPrefix, handler);
		return this;
	}

	private HttpHandler find(String host, String path) {
		for (String key = host + path; key.length() > host.length(); key = key.substring(0, key.length() - 1)) {
			HttpHandler handler = routes.get(key);
			if (handler != null) {
				return handler;
			}
		}
		return null;
	}

	public StubServer start(String address, int port, String keyStore) throws Exception {
		KeyStore store = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(keyStore)) {
			store.load(in, "changeit".toCharArray());
		}
		KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keys.init(store, "changeit".toCharArray());
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(keys.getKeyManagers(), null, null);
		server = HttpsServer.create(new InetSocketAddress(address, port), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(ssl));
		server.setExecutor(Executors.newCachedThreadPool());
		server.createContext("/", exchange -> {
			String host = String.valueOf(exchange.getRequestHeaders().getFirst("Host")).replaceAll(":\\d+$", "");
			HttpHandler handler = find(host, exchange.getRequestURI().getPath());
			try {
				if (handler == null) {
					send(exchange, 404, "{\"error\":\"no stand-in for " + host + exchange.getRequestURI().getPath() + "\"}");
				} else {
					handler.handle(exchange);
				}
			} catch (Exception e) {
				send(exchange, 500, JSON.toJSONString(Map.of("error", String.valueOf(e))));
			} finally {
				exchange.close();
			}
		});
		server.start();
		return this;
	}

	public void stop() {
		if (server != null) {
			server.stop(0);
		}
	}

	public static String body(HttpExchange exchange) throws IOException {
		return new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
	}

	public static void send(HttpExchange exchange, int status, String json) throws IOException {
		byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
		exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
		exchange.getResponseBody().write(bytes);
	}

	public static void json(HttpExchange exchange, Object value) throws IOException {
		send(exchange, 200, JSON.toJSONString(value));
	}
}
