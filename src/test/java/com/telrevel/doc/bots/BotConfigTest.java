/*
 * Checks the bot config endpoints end to end in one ordered test. It saves a config for a fresh
 * space, reads the secret column straight from the database, lists and re-saves the config, checks
 * three validation errors, then deletes it. The steps share the config id and space id, and their
 * order matters: the re-save is compared against the ciphertext captured earlier, and the delete
 * must come last because the final list expects no entries.
 */
package com.telrevel.doc.bots;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import com.alibaba.fastjson2.JSONArray;
import com.alibaba.fastjson2.JSONObject;
import com.telrevel.doc.WikiClient;
import com.telrevel.doc.enums.ErrorMessage;
import com.telrevel.doc.util.SecurityUtil;

import org.junit.jupiter.api.Test;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * /doc-wiki/ai-third-party-config/list|update|delete: one config per bot, bound to a space, its
 * secret stored encrypted and masked when listed.
 */
class BotConfigTest extends BotTestSupport {

	@Test
	void secretIsStoredEncryptedMaskedAndKeptWhenPostedBackMasked() throws Exception {
		WikiClient admin = client().loginAdmin();
		long spaceId = ok(admin.post("/doc-wiki/space/update", "name", unique("bots"), "type", 1)).getJSONObject("data").getLongValue("id");
		String appKey = unique("cli_");
		// saveConfig puts configType 1 and configId spaceId in front of these fields, so the
		// config is bound to the new space.
		long id = saveConfig(admin, spaceId, "thirdPartyType", 1, "appKey", appKey, "appSecret", "feishu-app-secret", "appAesKey", "k1");
		JdbcTemplate jdbc = bean(JdbcTemplate.class);
		// Reading the column directly shows what is stored: it must differ from the posted secret,
		// yet decrypt back to it.
		String stored = jdbc.queryForObject("select app_secret from ai_third_party_config where id = ?", String.class, id);
		assertNotEquals("feishu-app-secret", stored);
		assertEquals("feishu-app-secret", SecurityUtil.decrypt(stored, false));

		JSONObject listed = list(admin, spaceId).getJSONObject(0);
		assertEquals(appKey, listed.getString("appKey"));
		// The listed value keeps the first three and last three characters of the 17-character
		// secret, with five asterisks between them.
		assertEquals("fei*****ret", listed.getString("appSecret"));
		// the edit form posts the masked secret back: the stored one stays
		saveConfig(admin, spaceId, "id", id, "thirdPartyType", 1, "appKey", appKey, "appSecret", listed.getString("appSecret"), "appAesKey", "k2");
		// The stored value still equals the ciphertext captured before the re-save, so the masked
		// string posted back was not stored; the appAesKey change to k2 checked next shows that
		// the save did apply.
		assertEquals(stored, jdbc.queryForObject("select app_secret from ai_third_party_config where id = ?", String.class, id));
		assertEquals("k2", list(admin, spaceId).getJSONObject(0).getString("appAesKey"));

		// an app key is one bot only
		assertEquals(ErrorMessage.AI_APP_KEY_EXISTED.getMessage(), admin.post("/doc-wiki/ai-third-party-config/update", "configType", 1,
				"configId", spaceId, "thirdPartyType", 3, "appKey", appKey, "appSecret", "x").getString("errMsg"));
		// bound to a space that is not there, or to no known kind of target
		assertEquals(ErrorMessage.NO_EDIT_PERMISSION_FOR_SPACE.getMessage(), admin.post("/doc-wiki/ai-third-party-config/update", "configType", 1,
				"configId", 987654321, "thirdPartyType", 1, "appKey", unique("cli_"), "appSecret", "x").getString("errMsg"));
		// configType 9 is paired with a real space, so this error comes from the target kind alone
		// and not from the space check just above.
		assertEquals(ErrorMessage.UNSUPPORTED_TYPE.getMessage(), admin.post("/doc-wiki/ai-third-party-config/update", "configType", 9,
				"configId", spaceId, "thirdPartyType", 1, "appKey", unique("cli_"), "appSecret", "x").getString("errMsg"));

		// The list is empty afterwards because this space was created at the start of the test and
		// held only this one config.
		ok(admin.post("/doc-wiki/ai-third-party-config/delete", "id", id));
		assertEquals(0, list(admin, spaceId).size());
	}

	/**
	 * Lists the configs bound to one space (configType 1) and returns the data array, failing the
	 * test unless errCode is 200.
	 */
	private static JSONArray list(WikiClient admin, long spaceId) throws Exception {
		return ok(admin.post("/doc-wiki/ai-third-party-config/list", "configType", 1, "configId", spaceId)).getJSONArray("data");
	}
}
