/*
 * Tests DingTalk stream bots against DingTalkBotStub, sharing one admin client and one indexed
 * knowledge space built once in @BeforeAll. Each test saves a config under a fresh app key, which
 * keeps its connections and cards apart from the other tests. It then waits for the server's
 * stream client to connect, pushes a message through the stub, and polls the cards the stub
 * received until one is finalized. One test follows a config through a re-save and a delete; the
 * last test only checks the plain HTTP callback.
 */
package com.telrevel.doc.bots;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson2.JSONObject;
import com.telrevel.doc.WikiClient;
import com.telrevel.stubs.DingTalkBotStub;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * A DingTalk config opens a stream connection (gateway, then websocket); bot messages pushed on it
 * are answered in a card streamed through the card API.
 */
class DingTalkBotTest extends BotTestSupport {
	static WikiClient admin;
	static long spaceId;

	@BeforeAll
	static void space() throws Exception {
		admin = client().loginAdmin();
		spaceId = knowledgeSpace(admin);
	}

	@Test
	void streamMessagesAreAnsweredInCards() throws Exception {
		String appKey = unique("ding");
		// thirdPartyType 2 with a cardTemplateId; the finished card must carry that same template
		// id.
		saveConfig(admin, spaceId, "thirdPartyType", 2, "appKey", appKey, "appSecret", "ding-secret", "cardTemplateId", "tpl.schema");
		// The connection opens after the save has returned, so the test waits up to 20 s for the
		// stub to see it.
		assertTrue(DingTalkBotStub.awaitConnected(appKey, true, 20000), "the stream client connects");

		String staff = unique("staff");
		// Conversation kind 1 is a one-to-one chat, whose card is addressed to "IM_ROBOT." plus
		// the sender's id; kind 2 below is a group, addressed to "IM_GROUP." plus the conversation
		// id.
		JSONObject ack = DingTalkBotStub.sendText(appKey, staff, unique("cid"), 1, QUESTION);
		assertEquals(200, ack.getIntValue("code"), ack.toString());
		// The wait needs exactly one card that is also finalized; a card that is still streaming
		// already counts in the list, so checking the size alone could read partial content.
		DingTalkBotStub.Card card = await(() -> DingTalkBotStub.cardsTo("IM_ROBOT." + staff), cards -> cards.size() == 1 && cards.get(0).finalized,
				20000, "the card is finished").get(0);
		assertEquals("tpl.schema", card.templateId);
		assertTrue(card.content().contains(FACT), card.content());

		// in a group the card goes to the conversation, delivered by the app's robot
		String group = unique("cid");
		// A new sender and a new conversation id keep the card from the first exchange out of this
		// count.
		DingTalkBotStub.sendText(appKey, unique("staff"), group, 2, QUESTION);
		card = await(() -> DingTalkBotStub.cardsTo("IM_GROUP." + group), cards -> cards.size() == 1 && cards.get(0).finalized,
				20000, "the group card is finished").get(0);
		assertTrue(card.content().contains(FACT), card.content());
	}

	@Test
	void savingAgainReconnectsAndDeletingDisconnects() throws Exception {
		String appKey = unique("ding");
		// The id returned here is passed back on the next save, so that save updates this row
		// instead of adding a second config.
		long id = saveConfig(admin, spaceId, "thirdPartyType", 2, "appKey", appKey, "appSecret", "ding-secret", "cardTemplateId", "tpl.schema");
		assertTrue(DingTalkBotStub.awaitConnected(appKey, true, 20000));
		// a new secret restarts the client (the form posts back the listed config, yn included)
		saveConfig(admin, spaceId, "id", id, "thirdPartyType", 2, "appKey", appKey, "appSecret", "ding-secret-2", "cardTemplateId", "tpl.schema", "yn", 1);
		// The set must be exactly the new secret, so the wait ends only when the connection with
		// the old secret has also gone.
		await(() -> DingTalkBotStub.connectedSecrets(appKey), secrets -> secrets.equals(Set.of("ding-secret-2")), 20000, "the client reconnects");
		String staff = unique("staff");
		DingTalkBotStub.sendText(appKey, staff, unique("cid"), 1, QUESTION);
		// A message sent after the reconnect must still be answered over the new connection.
		await(() -> DingTalkBotStub.cardsTo("IM_ROBOT." + staff), cards -> cards.size() == 1 && cards.get(0).finalized, 20000, "the card is finished");

		ok(admin.post("/doc-wiki/ai-third-party-config/delete", "id", id));
		// Passing false waits, up to 10 s, for the connection to close instead of open.
		assertTrue(DingTalkBotStub.awaitConnected(appKey, false, 10000), "deleting the config closes its connection");
		// Once the connection is closed, the stub has nowhere to push the message and throws
		// IllegalStateException.
		assertThrows(IllegalStateException.class, () -> DingTalkBotStub.sendText(appKey, staff, unique("cid"), 1, QUESTION));
		// The space also holds configs saved by the other test, so the list is filtered to this
		// app key before it is checked for emptiness.
		assertEquals(List.of(), admin.post("/doc-wiki/ai-third-party-config/list", "configType", 1, "configId", spaceId).getJSONArray("data")
				.stream().filter(c -> appKey.equals(((JSONObject) c).getString("appKey"))).toList());
	}

	@Test
	void httpCallbackAnswersOk() throws Exception {
		// Any form posted to the HTTP callback gets the literal body "ok".
		assertEquals("ok", new String(admin.send("POST", "/openApi/v1/dingding/event/callback", WikiClient.params("any", "thing")).body(),
				StandardCharsets.UTF_8));
	}
}
