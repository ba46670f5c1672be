package com.telrevel.doc.bots;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONObject;
import com.telrevel.doc.WikiClient;
import com.telrevel.stubs.FeishuBotStub;

import java.net.http.HttpResponse;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * Feishu pushes encrypted events to /openApi/v1/feishu/event/callback; the bot answers a text
 * message in a card it streams through the card kit.
 */
class FeishuBotTest extends BotTestSupport {
	static final String CALLBACK = "/openApi/v1/feishu/event/callback";
	static String appId;
	static String encryptKey;
	static long spaceId;

	@BeforeAll
	static void config() throws Exception {
		WikiClient admin = client().loginAdmin();
		spaceId = knowledgeSpace(admin);
		appId = unique("cli_");
		encryptKey = unique("encrypt-");
		saveConfig(admin, spaceId, "thirdPartyType", 1, "appKey", appId, "appSecret", "feishu-secret", "appAesKey", encryptKey);
	}

	@Test
	void urlVerificationEchoesChallenge() throws Exception {
		HttpResponse<String> response = FeishuBotStub.verifyUrl(url(CALLBACK), encryptKey, "challenge-42");
		assertEquals(200, response.statusCode());
		assertEquals("challenge-42", JSON.parseObject(response.body()).getString("challenge"));
	}

	@Test
	void textMessageIsAnsweredInAStreamedCard() throws Exception {
		String chatId = unique("oc_");
		assertEquals("{}", FeishuBotStub.sendText(url(CALLBACK), encryptKey, appId, chatId, QUESTION).body());
		FeishuBotStub.Card card = await(() -> FeishuBotStub.cardsIn(chatId), cards -> cards.size() == 1 && !cards.get(0).streaming,
				20000, "the card is finished").get(0);
		assertTrue(card.content().contains(FACT), card.content());
		// the card was written while streaming (each update with a higher sequence, else the card kit refuses it)
		assertFalse(card.updates.isEmpty());
		assertEquals(card.content(), card.updates.get(card.updates.size() - 1));
		// the bot's chat in a space is an inner chat of that space, the answer kept with it
		JdbcTemplate jdbc = bean(JdbcTemplate.class);
		String answer = await(() -> jdbc.queryForList("select m.answer from ai_inner_chat_msg m join ai_inner_chat c on c.id = m.chat_id"
						+ " where c.space_uuid = (select uuid from wiki_space where id = ?) and m.question = ?", String.class, spaceId, QUESTION),
				list -> !list.isEmpty() && list.get(0) != null, 10000, "the answer is saved").get(0);
		assertTrue(answer.contains(FACT), answer);
	}

	@Test
	void eventNoConfigCanDecryptIsRefused() throws Exception {
		String chatId = unique("oc_");
		HttpResponse<String> verify = FeishuBotStub.verifyUrl(url(CALLBACK), "some-other-key", "challenge-43");
		assertEquals(200, verify.statusCode());
		assertEquals(new JSONObject(), JSON.parseObject(verify.body()));
		assertEquals(200, FeishuBotStub.sendText(url(CALLBACK), "some-other-key", appId, chatId, QUESTION).statusCode());
		// a message that is not text gets no answer either
		JSONObject image = JSON.parseObject("{\"schema\":\"2.0\",\"header\":{\"event_type\":\"im.message.receive_v1\",\"app_id\":\"" + appId + "\"},"
				+ "\"event\":{\"message\":{\"chat_id\":\"" + chatId + "\",\"message_type\":\"image\",\"content\":\"{\\\"image_key\\\":\\\"img_1\\\"}\"}}}");
		assertEquals("{}", FeishuBotStub.push(url(CALLBACK), encryptKey, image).body());
		Thread.sleep(1500);
		assertEquals(List.of(), FeishuBotStub.cardsIn(chatId));
	}
}
