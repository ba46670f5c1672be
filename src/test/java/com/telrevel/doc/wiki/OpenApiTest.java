/*
 * Each test signs its calls with the key that configureOpenApiKey sets up before anything else
 * runs. The first test goes through one full round of calls: it creates a space, a group and a
 * page, changes them, releases and shares the page, grants and revokes a member and a
 * collaborator, then deletes the page. Every answer is checked with ok, openData or openRows. The
 * second test sends calls with no signature, with content that differs from what was signed, with
 * a salt used before, and with an unknown key, and checks the error message each one gets back.
 */
package com.telrevel.doc.wiki;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson2.JSONObject;
import com.telrevel.doc.WikiClient;
import com.telrevel.doc.commerce.Roles.Role2;
import com.telrevel.doc.enums.ErrorMessage;

import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * The signed open API for spaces and pages: JSON content with a salt, signed SHA256withRSA with the
 * private half of a /system/config/createRsaKey pair whose public half is in systemSetting.
 */
class OpenApiTest extends WikiTestSupport {
	@Test
	void spacesGroupsGrantsAndPages() throws Exception {
		configureOpenApiKey();
		JSONObject space = openData("/space/update", "name", unique("api space"), "type", 1, "versionControl", 1);
		long spaceId = space.getLongValue("id");
		// The space records the open-API account as its creator, so calls through this API act as
		// "sys-open-api".
		assertEquals("sys-open-api", space.getString("createUserName"));
		ok(openApi("/space/update", "id", spaceId, "spaceExplain", "made by the api"));
		assertTrue(openRows("/space/list").stream().anyMatch(s -> "made by the api".equals(((JSONObject) s).getString("spaceExplain"))));
		// The version name is sent with spaces around it and comes back trimmed: " v1 " is stored
		// as "v1".
		assertEquals("v1", openData("/space/createVersion", "spaceId", spaceId, "versionName", " v1 ").getString("versionName"));

		long groupId = openData("/spaceGroup/update", "groupName", unique("api group")).getLongValue("id");
		assertTrue(openRows("/spaceGroup/list").stream().anyMatch(g -> ((JSONObject) g).getLongValue("id") == groupId));

		long pageId = openData("/space/page/update", "spaceId", spaceId, "name", "Api page", "editorType", 2, "content", "# new", "preview", "new").getLongValue("id");
		ok(openApi("/space/page/update", "id", pageId, "content", "# changed", "preview", "changed"));
		// The list still holds one page, so the update that carried the page id changed that page
		// and did not add a second one.
		assertEquals(List.of("Api page"), tree(openRows("/space/page/list", "spaceId", spaceId)));
		assertEquals("# changed", openData("/space/page/detail", "id", pageId).getString("content"));
		ok(openApi("/space/page/release", "id", pageId));
		ok(openApi("/space/page/share", "id", pageId, "shareFlag", 0, "uuid", unique("api-page")));

		// grants: the space's member list and a page collaborator, then removed again
		long userId = space.getLongValue("createUserId");
		// The grant goes to the space's creator, which is the open-API account itself. userIds is
		// sent as a string.
		ok(openApi("/spaceAuth/addAuth", "spaceId", spaceId, "userIds", String.valueOf(userId), "roleType", Role2.SPACE_EDITOR.getCode()));
		JSONObject member = openRows("/spaceAuth/list", "moduleId", spaceId, "moduleType", 1, "authType", 1).getJSONObject(0);
		assertEquals(Role2.SPACE_EDITOR.getCode(), member.getIntValue("sysModuleType"));
		ok(openApi("/spaceAuth/addPageAuth", "pageId", pageId, "userIds", String.valueOf(userId), "roleType", Role2.PAGE_EDITOR.getCode(), "includeChildrenPage", 1));
		JSONObject collaborator = openRows("/spaceAuth/list", "moduleId", pageId, "moduleType", 2).getJSONObject(0);
		assertEquals("Api page", collaborator.getString("pageName"));
		ok(openApi("/spaceAuth/delPageAuth", "authId", collaborator.getLongValue("id")));
		ok(openApi("/spaceAuth/delAuth", "authId", member.getLongValue("id")));
		// With both grants deleted, the member list of the space has no data at all.
		assertNull(ok(openApi("/spaceAuth/list", "moduleId", spaceId, "moduleType", 1)).get("data"));

		ok(openApi("/space/page/delete", "pageId", pageId));
		// Once deleted, the page is refused as not found or deleted.
		assertEquals(msg(ErrorMessage.DOCUMENT_NOT_FOUND_OR_DELETED), openApi("/space/page/detail", "id", pageId).getString("errMsg"));
	}

	@Test
	void unsignedForgedAndReplayedCallsAreRefused() throws Exception {
		configureOpenApiKey();
		WikiClient anonymous = client();
		assertEquals(msg(ErrorMessage.REQUEST_CONTENT_EMPTY), refusal(anonymous, "/openApi/v1/space/list", "content", "{\"salt\":\"s\"}"));
		// Each salt is made unique, so no earlier call or earlier run has used it.
		String content = "{\"salt\":\"" + unique("salt") + "\"}";
		String forged = "{\"salt\":\"" + unique("salt") + "\",\"name\":\"x\"}";
		// The signature covers content, but forged is what gets sent, so its digest does not
		// match.
		assertEquals(msg(ErrorMessage.SHA256_MISMATCH), refusal(anonymous, "/openApi/v1/space/update", "content", forged, "signature", sign(content)));
		// The first call with this salt passes. Repeating the same signed content on the next line
		// is refused, so each salt is accepted only once.
		call(anonymous, "/openApi/v1/space/list", "content", content, "signature", sign(content));
		assertEquals(msg(ErrorMessage.SALT_VALUE_DUPLICATE), refusal(anonymous, "/openApi/v1/space/list", "content", content, "signature", sign(content)));
		// an api key that is not configured gets nothing
		assertEquals(msg(ErrorMessage.NO_PERMISSION_FOR_API),
				refusal(anonymous, "/openApi/v1/space/list", "key", "unknown", "content", forged, "signature", sign(forged)));
	}
}
