/*
 * Tests portals over several spaces, and versioned spaces, from two sides. The admin client
 * configures them through the management endpoints, and an anonymous Reader checks what the open
 * endpoints then return. The integrate test moves one portal through create, titling, publishing,
 * password protection, going offline and deletion, checking the reader's view after each step. The
 * version test turns version control on, publishes a named version and edits the live page. It
 * then checks that reads without a version are refused and reads with it see the old text, and a
 * finally block switches version control off again.
 */
package com.telrevel.doc.share;

import static com.telrevel.doc.enums.ErrorMessage.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONArray;
import com.alibaba.fastjson2.JSONObject;
import com.telrevel.doc.WikiClient;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * Integrates (portals over spaces) and their public views; version control of a space and public
 * reading of a published version.
 */
class IntegrateAndVersionTest extends ShareFixture {

	@Test
	void integrateIsPublishedAndReadPublicly() throws Exception {
		WikiClient admin = client().loginAdmin();
		JSONObject first = createSpace(admin, unique("Portal docs "));
		JSONObject second = createSpace(admin, unique("Portal extra "));
		long spaceId = first.getLongValue("id");
		String space = first.getString("uuid");
		long parentId = createPage(admin, spaceId, 0, "Overview", "<p>The portal overview</p>");
		long pageId = createPage(admin, spaceId, parentId, "Pricing", "<p>Pricing of the narwhal plan</p>");
		String key = unique("portal");
		// The menu lists both spaces by uuid; the same two uuids are also passed comma-joined in
		// spaceUuid.
		String menu = JSON.toJSONString(List.of(Map.of("menuName", "Docs", "code", "m1", "menuType", "space", "spaceUuid", space),
				Map.of("menuName", "Extra", "code", "m2", "menuType", "space", "spaceUuid", second.getString("uuid"))));

		// An update carrying only a uuid is refused for the missing integrateName.
		refused(COLLECTION_NAME_EMPTY, admin.post("/doc-wiki/wiki-integrate/update", "uuid", key));
		ok(admin.post("/doc-wiki/wiki-integrate/update", "integrateName", "Portal", "uuid", key, "integrateDesc", "all our docs",
				"spaceUuid", space + "," + second.getString("uuid"), "menuContent", menu));
		JSONArray list = rows(admin.post("/doc-wiki/wiki-integrate/list", "integrateName", "all our docs", "pageNum", 1, "pageSize", 50));
		// The integrateName filter is given the description text, and the row is then picked out
		// by its unique uuid to get the numeric id.
		long id = list.stream().map(JSONObject.class::cast).filter(x -> key.equals(x.getString("uuid"))).findFirst().orElseThrow().getLongValue("id");

		Reader reader = reader("10.6.4.1");
		// Publishing with integrateStatus 2 needs integrateTitle, which the create left empty.
		// Until publishing succeeds the reader can't open the portal.
		refused(COMPLETE_COLLECTION_TITLE_BEFORE_PUBLISH, admin.post("/doc-wiki/wiki-integrate/updateFlag", "id", id, "integrateStatus", 2));
		refused(DOCUMENT_NOT_PUBLISHED, reader.open("integrate/detail", "integrate", key));
		ok(admin.post("/doc-wiki/wiki-integrate/update", "id", id, "integrateName", "Portal", "integrateTitle", "Our portal"));
		ok(admin.post("/doc-wiki/wiki-integrate/updateFlag", "id", id, "integrateStatus", 2));
		assertEquals("Our portal", data(admin.post("/doc-wiki/wiki-integrate/detail", "uuid", key)).getString("integrateTitle"));

		JSONObject view = data(reader.open("integrate/detail", "integrate", key));
		assertEquals("Our portal", view.getString("integrateTitle"));
		JSONArray tree = rows(reader.open("integrate/page/list", "integrate", key, "space", space));
		// The reader's tree nests pages under their parents: Overview is the root and Pricing its
		// first child.
		assertEquals("Pricing", tree.getJSONObject(0).getJSONArray("children").getJSONObject(0).getString("name"));
		JSONObject page = data(reader.open("integrate/page/detail", "integrate", key, "space", space,
				"spaceId", spaceId, "pageId", pageId));
		assertTrue(page.getString("content").contains("narwhal"));
		JSONArray hits = rows(reader.open("integrate/page/search", "integrate", key, "keywords", "narwhal"));
		assertEquals(pageId, hits.getJSONObject(0).getLongValue("pageId"));
		// unlicensed the space header is given for the oldest space only: never for the second one
		refused(VERSION_LIMIT_SINGLE_SPACE_PUBLICATION, reader.open("integrate/space/info", "integrate", key, "space", second.getString("uuid")));
		// The oldest space is the lowest id among undeleted spaces, which depends on the whole
		// database. If it is this test's space the info call succeeds and errMsg is null;
		// otherwise it carries the same limit message.
		long oldest = bean(JdbcTemplate.class).queryForObject("select min(id) from wiki_space where del_flag = 0", Long.class);
		assertEquals(oldest == spaceId ? null : VERSION_LIMIT_SINGLE_SPACE_PUBLICATION.getMessage(),
				reader.open("integrate/space/info", "integrate", key, "space", space).getString("errMsg"));

		// an integrate password: refused until given
		ok(admin.post("/doc-wiki/wiki-integrate/update", "id", id, "integrateName", "Portal", "shareEnablePassword", 1, "sharePassword", "portal-pw"));
		// An integrate password makes the page list answer errCode 411, while a space password
		// gives 410 in the share tests.
		assertEquals(411, reader.open("integrate/page/list", "integrate", key, "space", space).getIntValue("errCode"));
		ok(reader.unlock("integrate", key, "portal-pw"));
		ok(reader.open("integrate/page/list", "integrate", key, "space", space));

		// taken offline, then deleted
		ok(admin.post("/doc-wiki/wiki-integrate/updateFlag", "id", id, "integrateStatus", 1));
		refused(DOCUMENT_NOT_PUBLISHED, reader.open("integrate/page/list", "integrate", key, "space", space));
		// Setting yn to 0 through updateFlag deletes the portal, after which its uuid is not found
		// at all.
		ok(admin.post("/doc-wiki/wiki-integrate/updateFlag", "id", id, "yn", 0));
		refused(INFO_NOT_FOUND, reader.open("integrate/detail", "integrate", key));
	}

	@Test
	void publishedVersionIsReadPublicly() throws Exception {
		WikiClient admin = client().loginAdmin();
		JSONObject space = openSpace(admin);
		long spaceId = space.getLongValue("id");
		String uuid = space.getString("uuid");
		long parentId = space.getLongValue("parentId");
		long childId = space.getLongValue("childId");
		Reader reader = reader("10.6.4.2");
		// Version control is switched on before the try, so the finally can always switch it back.
		ok(admin.post("/doc-wiki/version-control/updateVersionControl", "sourceType", 1, "sourceId", spaceId, "versionControl", 1));
		try {
			assertEquals(1, data(admin.post("/doc-wiki/version-control/getVersionControl", "sourceType", 1, "sourceId", spaceId)).getIntValue("versionControl"));
			// A name of one blank counts as empty.
			refused(VERSION_NAME_EMPTY, admin.post("/doc-wiki/version-control/create", "sourceType", 1, "sourceId", spaceId, "versionName", " "));
			String name = unique("v1.");
			ok(admin.post("/doc-wiki/version-control/create", "sourceType", 1, "sourceId", spaceId, "versionName", name));
			JSONArray versions = rows(admin.post("/doc-wiki/version-control/list", "sourceType", 1, "sourceId", spaceId));
			// The new version is found by its unique name in the version list to get its id.
			long version = versions.stream().map(JSONObject.class::cast).filter(x -> name.equals(x.getString("versionName")))
					.findFirst().orElseThrow().getLongValue("id");
			// the live page changes after the version was published; the version keeps what was published
			ok(admin.post("/doc-wiki/page/update", "id", parentId, "content", "<p>Draft about the walrus</p>", "preview", "Draft about the walrus"));

			JSONArray published = rows(reader.open("version/list", "sourceType", 1, "sourceUuid", uuid));
			assertTrue(published.toString().contains(name), published.toString());
			// With version control on the reader must name a version: without one the tree is null
			// and a page read is refused.
			assertNull(ok(reader.open("page/list", "space", uuid)).get("data"), "a versioned space shows no tree without a version");
			refused(DOCUMENT_VERSION_NOT_SELECTED, reader.open("page/detail", "space", uuid, "spaceId", spaceId, "pageId", parentId));
			// With the version id, the tree and pages come from the published snapshot. Install
			// sits under the parent, the parent has the handbook guide text, and search finds
			// zebrafish but not the later walrus edit.
			JSONArray tree = rows(reader.open("page/list", "space", uuid, "version", version));
			assertEquals("Install", tree.getJSONObject(0).getJSONArray("children").getJSONObject(0).getString("name"));
			JSONObject page = data(reader.open("page/detail", "space", uuid, "spaceId", spaceId, "pageId", parentId,
					"version", version));
			assertTrue(page.getString("content").contains("handbook guide"), page.toString());
			assertEquals(childId, rows(reader.open("page/search", "space", uuid, "version", version, "keywords", "zebrafish")).getJSONObject(0).getLongValue("pageId"));
			assertTrue(rows(reader.open("page/search", "space", uuid, "version", version, "keywords", "walrus")).isEmpty());

			// archived: gone from the public list and no longer readable
			ok(admin.post("/doc-wiki/version-control/update", "id", version, "versionName", name, "yn", 0));
			// Setting yn to 0 on the version archives it: its name leaves the public list and its
			// pages read as not found.
			assertTrue(!String.valueOf(reader.open("version/list", "sourceType", 1, "sourceUuid", uuid).get("data")).contains(name));
			refused(DOCUMENT_NOT_FOUND, reader.open("page/detail", "space", uuid, "spaceId", spaceId, "pageId", parentId, "version", version));
		} finally {
			// Runs even when an assertion fails, so the space is left without version control.
			ok(admin.post("/doc-wiki/version-control/updateVersionControl", "sourceType", 1, "sourceId", spaceId, "versionControl", 0));
		}
		// without version control the live page is read again
		assertTrue(data(reader.open("page/detail", "space", uuid, "spaceId", spaceId, "pageId", parentId)).getString("content").contains("walrus"));
	}
}
