/*
 * Exercises a shared space and a shared page as anonymous Reader clients see them, each bound to
 * its own IP, while the admin client changes share settings. The first test reads the tree, pages,
 * search, quotes, domain mapping and protected blocks, and checks the view counter and view log in
 * the database through JdbcTemplate. The other two cover passwords: a single-page share with its
 * own password, and a space password whose unlock is tied to the reader's IP. They also cover
 * dynamic passwords limited by use count or to one IP, and limits on sharing a second space or
 * page are checked along the way.
 */
package com.telrevel.doc.share;

import static com.telrevel.doc.enums.ErrorMessage.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson2.JSONArray;
import com.alibaba.fastjson2.JSONObject;
import com.telrevel.doc.WikiClient;

import org.junit.jupiter.api.Test;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * Share settings of a space and what a reader without a login sees of it; share passwords and
 * dynamic passwords.
 */
class PublicShareTest extends ShareFixture {

	@Test
	void sharedSpaceIsReadPubliclyAndOnlyOne() throws Exception {
		WikiClient admin = client().loginAdmin();
		JSONObject space = openSpace(admin);
		String uuid = space.getString("uuid");
		long spaceId = space.getLongValue("id");
		long childId = space.getLongValue("childId");
		String domain = unique("docs") + ".wiki.example";
		// The visitDomain set here is what the domain mapping lookup later resolves back to this
		// space.
		ok(share(admin, spaceId, "visitDomain", domain, "sharePasswordTips", "ask the team"));
		JSONObject settings = data(admin.post("/doc-wiki/space/getSpaceShare", "id", spaceId));
		assertEquals(domain, settings.getString("visitDomain"));

		Reader reader = reader("10.6.0.1");
		JSONObject info = data(reader.open("space/info", "space", uuid));
		assertEquals(space.getString("name"), info.getString("name"));
		// The shared tree has Guide as its first root and Install as Guide's first child.
		JSONArray tree = rows(reader.open("page/list", "space", uuid));
		assertEquals("Guide", tree.getJSONObject(0).getString("name"));
		assertEquals("Install", tree.getJSONObject(0).getJSONArray("children").getJSONObject(0).getString("name"));

		JdbcTemplate jdbc = bean(JdbcTemplate.class);
		// The counter is read before the page read, so the checks after it prove that one read
		// added exactly one view and one log row for userUuid reader-1.
		int views = jdbc.queryForObject("select view_num from wiki_page where id = ?", Integer.class, childId);
		JSONObject detail = data(reader.open("page/detail", "space", uuid, "spaceId", spaceId, "pageId", childId,
				"userUuid", "reader-1"));
		assertTrue(detail.getString("content").contains("zebrafish"), detail.toString());
		assertEquals(views + 1, jdbc.queryForObject("select view_num from wiki_page where id = ?", Integer.class, childId));
		assertEquals(1, jdbc.queryForObject("select count(*) from page_view_log where page_id = ? and view_user_id = 'reader-1'", Integer.class, childId));

		JSONArray hits = rows(reader.open("page/search", "space", uuid, "keywords", "zebrafish"));
		assertEquals(childId, hits.getJSONObject(0).getLongValue("pageId"));
		assertTrue(rows(reader.open("page/search", "space", uuid, "keywords", "unicorn")).isEmpty());

		// The quote endpoints serve the same page for embedding: base gives its name and detail
		// its content.
		JSONObject quote = data(reader.open("quote/page/base", "space", uuid, "spaceId", spaceId, "pageId", childId));
		assertEquals("Install", quote.getString("name"));
		JSONObject quoteDetail = data(reader.open("quote/page/detail", "space", uuid, "spaceId", spaceId, "pageId", childId));
		assertTrue(quoteDetail.getString("content").contains("zebrafish"));
		// a page of another space is not read through this share
		JSONObject other = createSpace(admin, unique("Closed "));
		long closedPage = createPage(admin, other.getLongValue("id"), 0, "Secret", "<p>secret</p>");
		// The share's uuid and spaceId don't open a page id from another space; that page reads as
		// not found.
		refused(DOCUMENT_NOT_FOUND, reader.open("page/detail", "space", uuid, "spaceId", spaceId, "pageId", closedPage));

		// the front end asks which space its own domain shows
		JSONObject mapping = data(reader.open("domain-mapping/info", "_", "https://" + domain + "/"));
		// The lookup is given the full https URL with a trailing slash and still maps to the bare
		// domain set above.
		assertEquals(uuid, mapping.getString("mappingUuid"));
		assertEquals(spaceId, mapping.getLongValue("mappingId"));

		// a protected block is hidden from readers until its password is given
		long vault = createPage(admin, spaceId, 0, unique("Vault "), "Intro\n```protected\nkey=k1\npassword=pw-4711\n---\nThe vault code is 4711\n```\n");
		// The reader's copy keeps the block's key line but drops its body and password, so neither
		// pw-4711 nor 4711 appears. The right password then returns the hidden text alone.
		String shown = data(reader.open("page/detail", "space", uuid, "spaceId", spaceId, "pageId", vault)).getString("content");
		assertTrue(shown.contains("key=k1") && !shown.contains("4711"), shown);
		// A wrong password answers ok with validate false rather than as a refusal.
		assertFalse(ok(reader.open("protected/validate", "pageId", vault, "key", "k1", "password", "guess"))
				.getJSONObject("data").getBooleanValue("validate"));
		JSONObject unlocked = data(reader.open("protected/validate", "pageId", vault, "key", "k1", "password", "pw-4711"));
		assertEquals("The vault code is 4711", unlocked.getString("content"));

		// unlicensed no second space is shared
		JSONObject second = createSpace(admin, unique("Second "));
		// The fixture space shared above already uses the one allowed space share, so sharing a
		// new one fails and the reader can't reach it.
		refused(VERSION_LIMIT_SINGLE_SPACE_PUBLICATION, share(admin, second.getLongValue("id")));
		refused(INFO_NOT_FOUND, reader.open("space/info", "space", second.getString("uuid")));
	}

	@Test
	void singlePageIsSharedWithItsPassword() throws Exception {
		WikiClient admin = client().loginAdmin();
		long spaceId = createSpace(admin, unique("Notes ")).getLongValue("id");
		long pageId = createPage(admin, spaceId, 0, "Release notes", "<p>Version 7 adds otters</p>");
		createPage(admin, spaceId, pageId, "Details", "<p>otter details</p>");
		// unlicensed only one page can be shared on its own: one another test left shared is closed first
		for (Long other : bean(JdbcTemplate.class).queryForList("select id from wiki_page where share_flag = 1 and del_flag = 0", Long.class)) {
			// Every page still flagged as shared and not deleted is unshared, which frees the
			// single allowed page share for this page.
			ok(admin.post("/doc-wiki/page/sharePage", "id", other, "shareFlag", 0));
		}
		// The share call returns the page's uuid as data; shareIncludeChildren 1 lets the same
		// uuid open the page's subtree below.
		String pageUuid = ok(admin.post("/doc-wiki/page/sharePage", "id", pageId, "shareFlag", 1, "sharePassword", "pw-7",
				"shareIncludeChildren", 1)).getString("data");
		long second = createPage(admin, spaceId, 0, "Roadmap", "<p>later</p>");
		refused(VERSION_LIMIT_SINGLE_PAGE_SHARE, admin.post("/doc-wiki/page/sharePage", "id", second, "shareFlag", 1));

		Reader reader = reader("10.6.0.5");
		// Without a password the single-page detail answers errCode 301 rather than a refusal
		// message; a wrong password is refused as incorrect.
		assertEquals(301, reader.open("single/page/detail", "pageUuid", pageUuid).getIntValue("errCode"));
		refused(PASSWORD_INCORRECT, reader.open("single/page/detail", "pageUuid", pageUuid, "password", "pw-8"));
		JSONObject page = data(reader.open("single/page/detail", "pageUuid", pageUuid, "password", "pw-7"));
		assertTrue(page.getString("content").contains("otters"));
		// the page and its children through the page's key, once the password is given
		assertEquals(410, reader.open("page/list", "space", pageUuid).getIntValue("errCode"));
		// The unlock uses the page uuid in place of a space uuid, and the tree then shows Details
		// as the shared page's child.
		ok(reader.unlock("space", pageUuid, "pw-7"));
		JSONArray tree = rows(reader.open("page/list", "space", pageUuid));
		assertEquals("Details", tree.getJSONObject(0).getJSONArray("children").getJSONObject(0).getString("name"));

		// Once unshared, the uuid is not found even with the right password.
		ok(admin.post("/doc-wiki/page/sharePage", "id", pageId, "shareFlag", 0));
		refused(DOCUMENT_NOT_FOUND, reader.open("single/page/detail", "pageUuid", pageUuid, "password", "pw-7"));
	}

	@Test
	void sharePasswordsAreCheckedAndUsedUp() throws Exception {
		WikiClient admin = client().loginAdmin();
		JSONObject space = openSpace(admin);
		String uuid = space.getString("uuid");
		long spaceId = space.getLongValue("id");
		ok(share(admin, spaceId, "shareEnablePassword", 1, "sharePassword", "open-sesame", "sharePasswordTips", "the usual"));
		Reader reader = reader("10.6.0.3");
		// A locked space answers errCode 410 and puts the password tips in data, so they can be
		// shown to the reader.
		JSONObject locked = reader.open("page/list", "space", uuid);
		assertEquals(410, locked.getIntValue("errCode"));
		assertEquals("the usual", locked.getString("data"));
		refused(PASSWORD_INCORRECT, reader.unlock("space", uuid, "guess"));
		ok(reader.unlock("space", uuid, "open-sesame"));
		ok(reader.open("page/list", "space", uuid));
		// the cookie only works from the IP it was given to
		reader.ip = "10.6.0.4";
		assertEquals(410, reader.open("page/list", "space", uuid).getIntValue("errCode"));

		// dynamic passwords: one with a single use
		String once = unique("once");
		// allowUseNum 1 allows one unlock in total, so the first reader uses it up and a second IP
		// is refused.
		long onceId = data(admin.post("/doc-wiki/wiki-dynamic-password/update", "sourceType", 1, "sourceId", spaceId,
				"sharePassword", once, "passwordDesc", "one use", "allowUseNum", 1, "singleVisit", 0, "expiryDay", 0)).getLongValue("id");
		// The same password text can't be added twice for the same space.
		refused(PASSWORD_DUPLICATE, admin.post("/doc-wiki/wiki-dynamic-password/update", "sourceType", 1, "sourceId", spaceId, "sharePassword", once));

		Reader first = reader("10.6.1.1");
		ok(first.unlock("space", uuid, once));
		ok(first.open("page/list", "space", uuid));
		refused(PASSWORD_MAX_USAGE_REACHED, reader("10.6.1.2").unlock("space", uuid, once));

		// a single-visit password stays with the IP that used it first
		String single = unique("single");
		long singleId = data(admin.post("/doc-wiki/wiki-dynamic-password/update", "sourceType", 1, "sourceId", spaceId,
				"sharePassword", single, "allowUseNum", 0, "singleVisit", 1, "expiryDay", 0)).getLongValue("id");
		ok(reader("10.6.1.3").unlock("space", uuid, single));
		refused(PASSWORD_IN_USAGE, reader("10.6.1.4").unlock("space", uuid, single));

		JSONArray list = rows(admin.post("/doc-wiki/wiki-dynamic-password/list", "sourceType", 1, "sourceId", spaceId,
				"pageNum", 1, "pageSize", 20));
		// The single-use row shows usedNum 1 and yn 2, and its visit log records the first
		// reader's IP 10.6.1.1.
		JSONObject onceRow = list.stream().map(JSONObject.class::cast).filter(x -> x.getLongValue("id") == onceId).findFirst().orElseThrow();
		assertEquals(1, onceRow.getIntValue("usedNum"));
		assertEquals(2, onceRow.getIntValue("yn"), "a used-up password is listed as no longer valid");
		JSONArray visits = rows(admin.post("/doc-wiki/wiki-dynamic-password/visit/list", "dynamicPasswordId", onceId,
				"pageNum", 1, "pageSize", 20));
		assertEquals("10.6.1.1", visits.getJSONObject(0).getString("visitIp"));

		// Once deleted, the single-visit password is unknown, so a new IP gets the plain
		// incorrect-password refusal.
		ok(admin.post("/doc-wiki/wiki-dynamic-password/delete", "id", singleId));
		refused(PASSWORD_INCORRECT, reader("10.6.1.5").unlock("space", uuid, single));
	}
}
