/*
 * Serves the bot routes registered on a StubServer and keeps every ticket, stream connection,
 * pending ack and card in static maps shared by the whole JVM. A ticket from connections/open is
 * removed at the first websocket handshake that uses it, and a handshake without a known ticket is
 * closed. push writes a CALLBACK frame to the first active connection subscribed to the topic and
 * waits up to ten seconds for an ack carrying the same messageId. Cards are kept by outTrackId,
 * and streaming updates to a card are refused once it is finalized or for a variable it was not
 * created with.
 */
package com.telrevel.stubs;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONArray;
import com.alibaba.fastjson2.JSONObject;
import com.sun.net.httpserver.HttpExchange;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioServerSocketChannel;
import io.netty.handler.codec.http.HttpObjectAggregator;
import io.netty.handler.codec.http.HttpServerCodec;
import io.netty.handler.codec.http.QueryStringDecoder;
import io.netty.handler.codec.http.websocketx.TextWebSocketFrame;
import io.netty.handler.codec.http.websocketx.WebSocketServerProtocolConfig;
import io.netty.handler.codec.http.websocketx.WebSocketServerProtocolHandler;
import io.netty.handler.ssl.SslHandler;
import io.netty.util.AttributeKey;
import io.netty.util.concurrent.DefaultThreadFactory;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;

/**
 * Stand-in for the DingTalk (api.dingtalk.com) bot side. The stream mode: POST
 * /v1.0/gateway/connections/open hands out a one-time ticket and the endpoint of a websocket server
 * (TLS with the stand-ins' certificate, started here on the stand-ins' address) where the client
 * connects with /connect?ticket=...; the stand-in pushes CALLBACK frames {specVersion, type, headers
 * {topic, messageId, contentType, time}, data} to a connected client of an app and takes its acks
 * {code, headers{messageId}, message, data}. The cards: createAndDeliver of a card from a template to
 * a robot chat (IM_ROBOT.staffId) or a group (IM_GROUP.conversationId), and /v1.0/card/streaming,
 * which writes a card variable until it is finalized. It records each card, so a run can read the
 * answer (also as GET /stub/bot/cards?space=...; POST /stub/bot/push {clientId, senderStaffId,
 * conversationId, conversationType, text} sends a bot message). The access-token route belongs to
 * DingTalkStub.
 */
public class DingTalkBotStub {
	public static final String BOT_TOPIC = "/v1.0/im/bot/messages/get";
	private static final AttributeKey<JSONObject> TICKET = AttributeKey.valueOf("ticket");
	private static final Map<String, JSONObject> TICKETS = new ConcurrentHashMap<>();
	private static final Map<String, Set<Channel>> CONNECTIONS = new ConcurrentHashMap<>();
	private static final Map<String, CompletableFuture<JSONObject>> ACKS = new ConcurrentHashMap<>();
	private static final Map<String, Card> CARDS = new ConcurrentHashMap<>();
	private static Channel websocketServer;

	/**
	 * A delivered card: its template, the space it went to, its variables and whether its streaming
	 * ended.
	 */
	public static class Card {
		public final String outTrackId;
		public final String templateId;
		public final String openSpaceId;
		public final Map<String, String> params = new ConcurrentHashMap<>();
		public final List<String> updates = new ArrayList<>();
		public volatile boolean finalized;
		public volatile boolean error;

		Card(String outTrackId, String templateId, String openSpaceId) {
			this.outTrackId = outTrackId;
			this.templateId = templateId;
			this.openSpaceId = openSpaceId;
		}

		public String content() {
			return params.get("content");
		}

		@Override
		public String toString() {
			return "card " + outTrackId + " to " + openSpaceId + " (finalized " + finalized + "): " + content();
		}
	}

	public static void register(StubServer server) {
		server.route("api.dingtalk.com", "/v1.0/gateway/connections/open", DingTalkBotStub::open);
		server.route("api.dingtalk.com", "/v1.0/card/", DingTalkBotStub::card);
		server.route("api.dingtalk.com", "/stub/bot/", DingTalkBotStub::control);
	}

	/**
	 * The cards delivered to a space: "IM_ROBOT.<staffId>" or "IM_GROUP.<conversationId>".
	 */
	public static List<Card> cardsTo(String space) {
		List<Card> list = new ArrayList<>();
		CARDS.values().stream().filter(c -> c.openSpaceId.equals("dtv1.card//" + space)).forEach(list::add);
		return list;
	}

	public static boolean connected(String clientId) {
		return CONNECTIONS.getOrDefault(clientId, Set.of()).stream().anyMatch(Channel::isActive);
	}

	/**
	 * The client secrets the app's open stream connections were opened with.
	 */
	public static Set<String> connectedSecrets(String clientId) {
		return CONNECTIONS.getOrDefault(clientId, Set.of()).stream().filter(Channel::isActive)
				.map(c -> c.attr(TICKET).get().getString("clientSecret")).collect(Collectors.toSet());
	}

	/**
	 * Waits until the app's client holds an open stream connection (or no longer holds one).
	 */
	public static boolean awaitConnected(String clientId, boolean connected, long timeoutMillis) throws InterruptedException {
		long end = System.currentTimeMillis() + timeoutMillis;
		while (connected(clientId) != connected) {
			if (System.currentTimeMillis() > end) {
				return false;
			}
			Thread.sleep(100);
		}
		return true;
	}

	/**
	 * A bot message as DingTalk pushes it: conversationType 1 is a one-to-one chat, 2 a group. Returns
	 * the client's ack.
	 */
	public static JSONObject sendText(String clientId, String senderStaffId, String conversationId, int conversationType, String text) throws Exception {
		JSONObject data = new JSONObject()
				.fluentPut("conversationId", conversationId)
				.fluentPut("conversationType", String.valueOf(conversationType))
				.fluentPut("msgId", "msg" + UUID.randomUUID().toString().replace("-", ""))
				.fluentPut("senderNick", senderStaffId)
				.fluentPut("senderStaffId", senderStaffId)
				.fluentPut("senderId", "$:LWCP_v1:$" + senderStaffId)
				.fluentPut("chatbotUserId", "$:LWCP_v1:$" + clientId)
				.fluentPut("robotCode", clientId)
				.fluentPut("createAt", System.currentTimeMillis())
				.fluentPut("msgtype", "text")
				.fluentPut("text", new JSONObject().fluentPut("content", text));
		return push(clientId, BOT_TOPIC, data);
	}

	/**
	 * Sends a CALLBACK frame to a connection of the app subscribed to the topic and waits for the ack.
	 */
	public static JSONObject push(String clientId, String topic, JSONObject data) throws Exception {
		Channel channel = CONNECTIONS.getOrDefault(clientId, Set.of()).stream()
				.filter(c -> c.isActive() && c.attr(TICKET).get().getJSONArray("subscriptions").stream()
						.anyMatch(s -> topic.equals(((JSONObject) s).getString("topic")) && "CALLBACK".equals(((JSONObject) s).getString("type"))))
				.findFirst().orElseThrow(() -> new IllegalStateException("no stream connection of " + clientId + " for " + topic));
		String messageId = UUID.randomUUID().toString();
		CompletableFuture<JSONObject> ack = new CompletableFuture<>();
		ACKS.put(messageId, ack);
		JSONObject frame = new JSONObject()
				.fluentPut("specVersion", "1.0")
				.fluentPut("type", "CALLBACK")
				.fluentPut("headers", new JSONObject().fluentPut("appId", clientId).fluentPut("connectionId", channel.attr(TICKET).get().getString("ticket"))
						.fluentPut("contentType", "application/json").fluentPut("messageId", messageId).fluentPut("time", String.valueOf(System.currentTimeMillis()))
						.fluentPut("topic", topic))
				.fluentPut("data", data.toJSONString());
		channel.writeAndFlush(new TextWebSocketFrame(frame.toJSONString()));
		try {
			return ack.get(10, TimeUnit.SECONDS);
		} finally {
			ACKS.remove(messageId);
		}
	}

	private static void open(HttpExchange exchange) throws IOException {
		JSONObject body = JSON.parseObject(StubServer.body(exchange));
		JSONArray subscriptions = body.getJSONArray("subscriptions");
		if (isBlank(body.getString("clientId")) || isBlank(body.getString("clientSecret"))) {
			StubServer.send(exchange, 401, new JSONObject().fluentPut("code", "InvalidAuthentication").fluentPut("message", "clientId or clientSecret missing").toJSONString());
			return;
		}
		if (subscriptions == null || subscriptions.isEmpty()) {
			StubServer.send(exchange, 400, new JSONObject().fluentPut("code", "InvalidParameter").fluentPut("message", "subscriptions is empty").toJSONString());
			return;
		}
		String ticket = UUID.randomUUID().toString();
		TICKETS.put(ticket, new JSONObject().fluentPut("ticket", ticket).fluentPut("clientId", body.getString("clientId"))
				.fluentPut("clientSecret", body.getString("clientSecret"))
				.fluentPut("subscriptions", subscriptions));
		int port;
		try {
			port = websocketPort(exchange.getLocalAddress().getAddress());
		} catch (Exception e) {
			throw new IOException(e);
		}
		StubServer.json(exchange, new JSONObject().fluentPut("endpoint", "wss://api.dingtalk.com:" + port + "/connect").fluentPut("ticket", ticket));
	}

	private static void card(HttpExchange exchange) throws IOException {
		String app = DingTalkStub.appOf(exchange.getRequestHeaders().getFirst("x-acs-dingtalk-access-token"));
		if (app == null) {
			StubServer.send(exchange, 401, new JSONObject().fluentPut("code", "InvalidAuthentication").fluentPut("message", "access token is invalid").toJSONString());
			return;
		}
		String path = exchange.getRequestURI().getPath();
		JSONObject body = JSON.parseObject(StubServer.body(exchange));
		if (path.equals("/v1.0/card/instances/createAndDeliver") && "POST".equals(exchange.getRequestMethod())) {
			String openSpaceId = String.valueOf(body.getString("openSpaceId"));
			String error = null;
			if (isBlank(body.getString("cardTemplateId")) || isBlank(body.getString("outTrackId"))) {
				error = "cardTemplateId and outTrackId are required";
			} else if (openSpaceId.startsWith("dtv1.card//IM_ROBOT.")) {
				if (body.getJSONObject("imRobotOpenDeliverModel") == null) {
					error = "imRobotOpenDeliverModel is required for IM_ROBOT";
				}
			} else if (openSpaceId.startsWith("dtv1.card//IM_GROUP.")) {
				JSONObject deliver = body.getJSONObject("imGroupOpenDeliverModel");
				if (deliver == null || !app.equals(deliver.getString("robotCode"))) {
					error = "imGroupOpenDeliverModel.robotCode must be the robot of the token's app";
				}
			} else {
				error = "openSpaceId is invalid";
			}
			String spaceId = openSpaceId.substring(openSpaceId.lastIndexOf('.') + 1);
			JSONObject result = new JSONObject().fluentPut("spaceId", spaceId).fluentPut("success", error == null);
			if (error == null) {
				Card card = new Card(body.getString("outTrackId"), body.getString("cardTemplateId"), openSpaceId);
				JSONObject params = body.getJSONObject("cardData") == null ? null : body.getJSONObject("cardData").getJSONObject("cardParamMap");
				if (params != null) {
					params.forEach((k, v) -> card.params.put(k, String.valueOf(v)));
				}
				CARDS.put(card.outTrackId, card);
				result.put("carrierId", UUID.randomUUID().toString());
			} else {
				result.put("errorMsg", error);
			}
			StubServer.json(exchange, new JSONObject().fluentPut("success", true).fluentPut("result", new JSONObject()
					.fluentPut("outTrackId", body.getString("outTrackId")).fluentPut("deliverResults", new JSONArray().fluentAdd(result))));
		} else if (path.equals("/v1.0/card/streaming") && "PUT".equals(exchange.getRequestMethod())) {
			Card card = CARDS.get(String.valueOf(body.getString("outTrackId")));
			String key = body.getString("key");
			if (card == null) {
				StubServer.send(exchange, 400, new JSONObject().fluentPut("code", "param.cardNotExist").fluentPut("message", "card not found").toJSONString());
				return;
			}
			synchronized (card) {
				if (card.finalized) {
					StubServer.send(exchange, 400, new JSONObject().fluentPut("code", "param.streamingFinished").fluentPut("message", "card streaming is finished").toJSONString());
				} else if (!card.params.containsKey(key)) {
					StubServer.send(exchange, 400, new JSONObject().fluentPut("code", "param.keyNotExist").fluentPut("message", "card has no variable " + key).toJSONString());
				} else {
					String content = String.valueOf(body.getString("content"));
					card.params.put(key, body.getBooleanValue("isFull") ? content : card.params.get(key) + content);
					card.updates.add(content);
					card.finalized = body.getBooleanValue("isFinalize");
					card.error = body.getBooleanValue("isError");
					StubServer.json(exchange, new JSONObject().fluentPut("success", true));
				}
			}
		} else {
			StubServer.send(exchange, 404, "{\"code\":\"NotFound\"}");
		}
	}

	/**
	 * For a manual run.
	 */
	private static void control(HttpExchange exchange) throws IOException {
		if (exchange.getRequestURI().getPath().endsWith("/push")) {
			JSONObject body = JSON.parseObject(StubServer.body(exchange));
			try {
				StubServer.json(exchange, sendText(body.getString("clientId"), body.getString("senderStaffId"), body.getString("conversationId"),
						body.getIntValue("conversationType", 1), body.getString("text")));
			} catch (Exception e) {
				StubServer.send(exchange, 409, new JSONObject().fluentPut("error", String.valueOf(e)).toJSONString());
			}
		} else {
			String space = new QueryStringDecoder(exchange.getRequestURI()).parameters().getOrDefault("space", List.of("")).get(0);
			JSONArray list = new JSONArray();
			for (Card card : cardsTo(space)) {
				list.add(new JSONObject().fluentPut("outTrackId", card.outTrackId).fluentPut("content", card.content()).fluentPut("finalized", card.finalized));
			}
			StubServer.json(exchange, list);
		}
	}

	/**
	 * Starts the websocket server on the stand-ins' address on the first connection request.
	 */
	private static synchronized int websocketPort(InetAddress address) throws Exception {
		if (websocketServer == null) {
			KeyStore store = KeyStore.getInstance("PKCS12");
			try (InputStream in = new FileInputStream(System.getProperty("stubs.dir", "stubs") + "/stubs.p12")) {
				store.load(in, "changeit".toCharArray());
			}
			KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			keys.init(store, "changeit".toCharArray());
			SSLContext ssl = SSLContext.getInstance("TLS");
			ssl.init(keys.getKeyManagers(), null, null);
			websocketServer = new ServerBootstrap()
					.group(new NioEventLoopGroup(2, new DefaultThreadFactory("dingtalk-stream-stub", true)))
					.channel(NioServerSocketChannel.class)
					.childHandler(new ChannelInitializer<SocketChannel>() {
						@Override
						protected void initChannel(SocketChannel channel) {
							SSLEngine engine = ssl.createSSLEngine();
							engine.setUseClientMode(false);
							channel.pipeline().addLast(new SslHandler(engine), new HttpServerCodec(), new HttpObjectAggregator(65536),
									new WebSocketServerProtocolHandler(WebSocketServerProtocolConfig.newBuilder().websocketPath("/connect").checkStartsWith(true).build()),
									new StreamHandler());
						}
					})
					.bind(address, 0).sync().channel();
		}
		return ((InetSocketAddress) websocketServer.localAddress()).getPort();
	}

	private static class StreamHandler extends SimpleChannelInboundHandler<TextWebSocketFrame> {
		@Override
		public void userEventTriggered(ChannelHandlerContext ctx, Object event) throws Exception {
			if (event instanceof WebSocketServerProtocolHandler.HandshakeComplete) {
				String uri = ((WebSocketServerProtocolHandler.HandshakeComplete) event).requestUri();
				List<String> ticket = new QueryStringDecoder(uri).parameters().get("ticket");
				JSONObject info = ticket == null ? null : TICKETS.remove(ticket.get(0));
				if (info == null) {
					ctx.close();
					return;
				}
				Channel channel = ctx.channel();
				channel.attr(TICKET).set(info);
				Set<Channel> channels = CONNECTIONS.computeIfAbsent(info.getString("clientId"), k -> ConcurrentHashMap.newKeySet());
				channels.add(channel);
				channel.closeFuture().addListener(f -> channels.remove(channel));
			} else {
				super.userEventTriggered(ctx, event);
			}
		}

		@Override
		protected void channelRead0(ChannelHandlerContext ctx, TextWebSocketFrame frame) {
			JSONObject message = JSON.parseObject(frame.text());
			JSONObject headers = message.getJSONObject("headers");
			CompletableFuture<JSONObject> ack = headers == null ? null : ACKS.get(String.valueOf(headers.getString("messageId")));
			if (ack != null) {
				ack.complete(message);
			}
		}

		@Override
		public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
			ctx.close();
		}
	}

	private static boolean isBlank(String value) {
		return value == null || value.isBlank();
	}
}
