/*
 * Tests WeCom callback handling through WeComBotStub, which signs and encrypts each post with the
 * token, AES key and corp id of the one config saved in @BeforeAll. The stub records every message
 * the server sends to a user or customer, and each kf session it hands over, so the tests poll
 * sentTo and session. A question is answered with two messages, a thinking notice and then the
 * answer. The negative tests sleep for a fixed time and then check that nothing was sent.
 */
package com.telrevel.doc.bots;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson2.JSONObject;
import com.telrevel.doc.WikiClient;
import com.telrevel.doc.enums.ErrorMessage;
import com.telrevel.stubs.WeComBotStub;

import java.security.SecureRandom;
import java.util.Base64;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * WeCom posts signed, encrypted XML to /openApi/v1/qywx/event/callback: app messages carry the agent
 * id of the config, customer-service (kf) events are matched by decrypting and pulled with sync_msg.
 */
class WeComBotTest extends BotTestSupport {
	static final String CALLBACK = "/openApi/v1/qywx/event/callback";
	static String agentId;
	static String corpId;
	static String token;
	static String aesKey;

	@BeforeAll
	static void config() throws Exception {
		WikiClient admin = client().loginAdmin();
		long spaceId = knowledgeSpace(admin);
		// The remainder keeps the agent id to at most eight digits; for example, 123456789012 %
		// 100000000 gives 56789012. The nine-digit "999999999" used as the unknown agent can
		// therefore never equal it.
		agentId = String.valueOf(System.nanoTime() % 100000000);
		corpId = unique("ww");
		token = unique("tok");
		// 32 random bytes encode to 44 Base64 characters, the last being one '=' of padding;
		// substring(0, 43) drops it, leaving the 43-character key.
		byte[] key = new byte[32];
		new SecureRandom().nextBytes(key);
		aesKey = Base64.getEncoder().encodeToString(key).substring(0, 43);
		// thirdPartyType 3 with appToken, corpId and the welcome text; the field name wellcomeMsg
		// is posted as it stands.
		saveConfig(admin, spaceId, "thirdPartyType", 3, "appKey", agentId, "appSecret", "wecom-secret", "appToken", token,
				"appAesKey", aesKey, "corpId", corpId, "wellcomeMsg", "Welcome, ask me about the wiki.");
	}

	@Test
	void urlVerificationReturnsThePlainEcho() throws Exception {
		// With the right token, the body is the decrypted echo as plain text.
		assertEquals("echo-7788", WeComBotStub.verifyUrl(url(CALLBACK), token, aesKey, corpId, "echo-7788").body());
		// signed with another token: no config verifies it
		assertNotEquals("echo-7789", WeComBotStub.verifyUrl(url(CALLBACK), "other-token", aesKey, corpId, "echo-7789").body());
	}

	@Test
	void appMessageIsAnswered() throws Exception {
		String user = unique("user");
		assertEquals(200, WeComBotStub.sendText(url(CALLBACK), token, aesKey, corpId, agentId, user, QUESTION).statusCode());
		// The wait is for exactly two messages: the thinking notice first, then the markdown
		// answer.
		List<JSONObject> sent = await(() -> WeComBotStub.sentTo(user), list -> list.size() == 2, 20000, "the answer is sent");
		assertEquals(ErrorMessage.AI_THINKING.getMessage(), sent.get(0).getString("content"));
		assertEquals("markdown", sent.get(1).getString("msgtype"));
		// The answer goes out under the agent id of the config that matched the message.
		assertEquals(agentId, sent.get(1).getString("agentid"));
		assertTrue(sent.get(1).getString("content").contains(FACT), sent.get(1).toString());
	}

	@Test
	void wrongSignatureAndUnknownAgentAreNotAnswered() throws Exception {
		String user = unique("user");
		// The response is not checked here; the empty sentTo at the end covers all three rejected
		// posts.
		WeComBotStub.sendText(url(CALLBACK), "other-token", aesKey, corpId, agentId, user, QUESTION);
		// A valid signature for an agent id no config has gets an empty body.
		assertEquals("", WeComBotStub.sendText(url(CALLBACK), token, aesKey, corpId, "999999999", user, QUESTION).body());
		// encrypted for another corp: the receive id does not match
		WeComBotStub.sendText(url(CALLBACK), token, aesKey, "ww-other", agentId, user, QUESTION);
		// Replies are sent asynchronously, so the test waits 1.5 s before asserting that nothing
		// was sent.
		Thread.sleep(1500);
		assertEquals(List.of(), WeComBotStub.sentTo(user));
	}

	@Test
	void customerServiceSyncsAnswersWelcomesAndTransfers() throws Exception {
		String kf = unique("wk");
		String customer = unique("wm");
		// A kf event carries no agent id; the reply goes through the kf channel, and its open_kfid
		// must be this kf.
		WeComBotStub.customerSays(url(CALLBACK), token, aesKey, corpId, kf, customer, QUESTION);
		List<JSONObject> sent = await(() -> WeComBotStub.sentTo(customer), list -> list.size() == 2, 20000, "the kf answer is sent");
		assertEquals(kf, sent.get(1).getString("open_kfid"));
		assertTrue(sent.get(1).getString("content").contains(FACT), sent.get(1).toString());

		// a customer entering the session is welcomed with the config's message
		String newcomer = unique("wm");
		// A customer entering the session gets exactly one message, the config's welcome text,
		// with no thinking notice.
		WeComBotStub.customerEnters(url(CALLBACK), token, aesKey, corpId, kf, newcomer);
		assertEquals("Welcome, ask me about the wiki.", await(() -> WeComBotStub.sentTo(newcomer), list -> list.size() == 1, 10000,
				"the welcome is sent").get(0).getString("content"));

		// asking for a person hands the session to a servicer on duty (status 0), and the bot stays out of it
		WeComBotStub.addServicer(kf, "servicer-off", 1);
		WeComBotStub.addServicer(kf, "servicer-on", 0);
		WeComBotStub.customerSays(url(CALLBACK), token, aesKey, corpId, kf, customer, "转人工");
		// session stays null until a transfer happens, so the wait ends once the transfer is
		// recorded.
		JSONObject session = await(() -> WeComBotStub.session(kf, customer), s -> s != null, 10000, "the session is transferred");
		// The stub reports service_state 3 for the session handed to a servicer.
		assertEquals(3, session.getIntValue("service_state"));
		assertEquals("servicer-on", session.getString("servicer_userid"));
		// After one second the count is still the two messages from the first question, so the
		// transfer phrase drew no bot reply.
		Thread.sleep(1000);
		assertEquals(2, WeComBotStub.sentTo(customer).size());
	}

	@Test
	void transferWithNoServicerOnDutyIsAnsweredLikeAQuestion() throws Exception {
		String kf = unique("wk");
		String customer = unique("wm");
		// The only servicer is off duty, so no transfer can happen.
		WeComBotStub.addServicer(kf, "servicer-away", 1);
		// With nobody on duty, this phrase is treated as a question: two messages come back and no
		// session is recorded.
		WeComBotStub.customerSays(url(CALLBACK), token, aesKey, corpId, kf, customer, "人工");
		List<JSONObject> sent = await(() -> WeComBotStub.sentTo(customer), list -> list.size() == 2, 20000, "the bot answers");
		assertEquals(null, WeComBotStub.session(kf, customer));
		assertEquals(ErrorMessage.AI_THINKING.getMessage(), sent.get(0).getString("content"));
	}
}
