/*
 * Each test logs in as admin and builds its own space and pages, so its assertions do not depend
 * on the other tests. It then drives the page endpoints and checks what comes back. Trees are
 * compared as name lists in which each level of depth adds two leading spaces. Besides editing,
 * the tests cover the recycle bin, copying and moving between spaces, release control, search,
 * history and rollback, likes, comments, tags and templates. Only the single-page share check
 * depends on state outside the test, and it accepts both possible starting states.
 */
package com.telrevel.doc.wiki;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson2.JSONArray;
import com.alibaba.fastjson2.JSONObject;
import com.telrevel.doc.WikiClient;
import com.telrevel.doc.enums.ErrorMessage;
import com.telrevel.doc.enums.PageOperation;

import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * Pages through /doc-wiki/page/*, the visit and action logs they write, and page history, likes,
 * comments, tags and templates.
 */
class PageTest extends WikiTestSupport {
	/**
	 * Returns only the data part of page/detail, which calls ok, rows and data also unwrap.
	 */
	static JSONObject detail(WikiClient client, long page) throws Exception {
		return data(client, "page/detail", "id", page);
	}

	@Test
	void createEditTreeAndViews() throws Exception {
		WikiClient admin = client().loginAdmin();
		long space = newSpace(admin);
		long root = newPage(admin, space, 0, "Root", "first text");
		long child = newPage(admin, space, root, "Child", "child text");
		long other = newPage(admin, space, 0, "Other", "other text");

		// Because the update carries an id, it changes the root page and creates nothing new.
		call(admin, "page/update", "id", root, "content", "second text", "preview", "second text");
		assertEquals("second text", detail(admin, root).getString("content"));

		// Child is indented under Root, and the root-level pages keep their creation order.
		assertEquals(List.of("Root", "  Child", "Other"), pageTree(admin, space));
		// The name filter "chi" matches "Child", so it finds part of a name regardless of case.
		assertEquals(List.of("Child"), tree(rows(admin, "page/list", "spaceId", space, "name", "chi")));
		// The ids are sent comma-separated and the details come back in that same order.
		assertEquals(List.of(root, child), ids(rows(admin, "page/multiDetail", "spaceId", space, "pageIds", root + "," + child), "id"));
		assertEquals(space, call(admin, "page/pageSpaceId", "pageId", child).getLongValue("data"));
		// This check runs before the rename below. Of "Other,Nope", only "Other" already exists
		// under parent 0, so only that name is returned.
		assertEquals(List.of("Other"), call(admin, "page/checkNameRepeat", "spaceId", space, "parentId", 0, "fileNames", "Other,Nope").getList("data", String.class));
		call(admin, "page/updateTitle", "id", other, "name", "Renamed");
		// Pasted HTML with no images comes back unchanged.
		assertEquals("<p>no images</p>", call(admin, "page/analysisPastData", "pageId", other, "pastData", "<p>no images</p>").getString("data"));

		// a quote page shows the quoted content and is listed on the quoted page
		long quote = data(admin, "page/update", "spaceId", space, "name", "Quote", "quotePageId", root).getLongValue("id");
		// The quote page has no content of its own. Its detail shows the root's current content,
		// "second text", not "first text".
		assertEquals("second text", detail(admin, quote).getString("content"));
		assertEquals(List.of(quote), ids(rows(admin, "page/quotePageList", "pageId", root, "pageNum", 1, "pageSize", 10), "pageId"));

		call(admin, "page/favorite/update", "pageId", child, "favorite", 1);
		// pageType 3 puts the favourited child first. The unfiltered list on the next line starts
		// with the quote page, the page created and read most recently.
		assertEquals(child, rows(admin, "page/recentlyList", "pageType", 3).getJSONObject(0).getLongValue("id"));
		assertEquals(quote, rows(admin, "page/recentlyList").getJSONObject(0).getLongValue("id"));

		// visit log and per-user totals (job 5)
		detail(admin, child);
		JSONArray views = rows(admin, "page-view-log/list", "pageId", child, "pageNum", 1, "pageSize", 10);
		assertEquals(List.of("Child"), views.stream().map(v -> ((JSONObject) v).getString("pageName")).toList());
		// The first row reports a viewNum of 3 as the admin's total for this space.
		assertEquals(3, rows(admin, "page-view-log/userViewList", "spaceId", space, "pageNum", 1, "pageSize", 10).getJSONObject(0).getIntValue("viewNum"));

		// unlicensed, one page of the whole wiki may be shared: this one if none is yet
		String share = refusal(admin, "page/sharePage", "id", other, "shareFlag", 1);
		// A null refusal means this share was accepted, so no page was shared before. The space's
		// shared list then holds only this page, and a second page must now be refused.
		if (share == null) {
			String uuid = data(admin, "space/detail", "id", space).getString("uuid");
			assertEquals(List.of(other), ids(rows(admin, "page/sharedList", "space", uuid), "id"));
			share = refusal(admin, "page/sharePage", "id", child, "shareFlag", 1);
		}
		// Whichever way it started, the last attempt meets the single-page share limit.
		assertEquals(msg(ErrorMessage.VERSION_LIMIT_SINGLE_PAGE_SHARE), share);
	}

	@Test
	void deleteRestoreAndDeleteForGood() throws Exception {
		WikiClient admin = client().loginAdmin();
		long space = newSpace(admin);
		newPage(admin, space, 0, "First", "x");
		long root = newPage(admin, space, 0, "Root", "x");
		long child = newPage(admin, space, root, "Child", "x");
		newPage(admin, space, 0, "Last", "x");
		// Deleting the root takes its child with it.
		call(admin, "page/delete", "pageId", root);
		assertEquals(List.of("First", "Last"), pageTree(admin, space));
		// The remaining root-level pages are renumbered 1 and 2, which closes the gap left by the
		// deleted page.
		assertEquals(List.of(1, 2), rows(admin, "page/list", "spaceId", space).stream().map(n -> ((JSONObject) n).getIntValue("seqNo")).toList());
		// The recycle bin holds both pages. They are sorted because the test does not rely on the
		// order they come back in.
		assertEquals(List.of(root, child), ids(rows(admin, "page/recycleList", "spaceId", space), "id").stream().sorted().toList());
		assertEquals(msg(ErrorMessage.DOCUMENT_NOT_FOUND_OR_DELETED), refusal(admin, "page/detail", "id", child));

		// restore brings the child back with its parent, at the end of the root level
		call(admin, "page/restore", "pageIds", String.valueOf(root));
		// Restoring only the root also brings back the child, and the root is placed after Last.
		assertEquals(List.of("First", "Last", "Root", "  Child"), pageTree(admin, space));

		call(admin, "page/delete", "pageId", root);
		// recycleDelete removes the page for good. The bin then totals 0, and a later restore
		// brings nothing back.
		call(admin, "page/recycleDelete", "spaceId", space, "pageIds", String.valueOf(root));
		assertEquals(0, call(admin, "page/recycleList", "spaceId", space).getLongValue("total"));
		call(admin, "page/restore", "pageIds", String.valueOf(root));
		assertEquals(List.of("First", "Last"), pageTree(admin, space));
	}

	@Test
	void copyMoveAndChangeParent() throws Exception {
		WikiClient admin = client().loginAdmin();
		long space = newSpace(admin);
		long target = newSpace(admin);
		long root = newPage(admin, space, 0, "Root", "root text");
		long child = newPage(admin, space, root, "Child", "x");
		long other = newPage(admin, space, 0, "Other", "x");

		// beforeSeq 0 makes Other the first child of Root, ahead of Child.
		call(admin, "page/changeParent", "id", other, "parentId", root, "beforeSeq", 0);
		assertEquals(List.of("Root", "  Other", "  Child"), pageTree(admin, space));
		// Moving a page under its own child is refused.
		assertEquals(msg(ErrorMessage.PARENT_PAGE_CANNOT_BE_CURRENT_DOC), refusal(admin, "page/changeParent", "id", root, "parentId", child));

		// The copy's action log on the source page starts with COPY_PAGE. The copy's name is read
		// from the answer.
		JSONObject copy = data(admin, "page/copy", "sourcePageId", child);
		assertEquals(PageOperation.COPY_PAGE.getValue(), rows(admin, "page-action-log/list", "spaceId", space, "pageId", child, "pageNum", 1, "pageSize", 10)
				.getJSONObject(0).getInteger("actionType"));

		// copyType 1 copies the subtree into the other space, 2 moves it there
		call(admin, "page/copyOrMovePage", "pageId", root, "spaceId", target, "copyType", 1);
		JSONArray copied = rows(admin, "page/list", "spaceId", target);
		// Copying the Root subtree gives the target four pages: Root, Other, Child and the earlier
		// copy of Child.
		assertEquals(List.of("Root", "  Other", "  Child", "  " + copy.getString("name")), tree(copied));
		assertEquals("root text", detail(admin, copied.getJSONObject(0).getLongValue("id")).getString("content"));
		// A move places the original subtree under the copied root. The source space ends up
		// empty, and the target holds 4 copied plus 4 moved pages, which makes 8.
		call(admin, "page/copyOrMovePage", "pageId", root, "spaceId", target, "parentId", copied.getJSONObject(0).getLongValue("id"), "copyType", 2);
		assertTrue(rows(admin, "page/list", "spaceId", space).isEmpty());
		assertEquals(8, pageTree(admin, target).size());
	}

	@Test
	void releaseControlKeepsDraftsApart() throws Exception {
		WikiClient admin = client().loginAdmin();
		long space = newSpace(admin);
		// With release control on, new content waits for an explicit release.
		call(admin, "space/updateAuth", "id", space, "releaseControl", 1);
		long page = newPage(admin, space, 0, "Doc", "draft one");
		assertTrue(detail(admin, page).getBooleanValue("waitRelease"));
		// Releasing the page sets releaseStatus to 1.
		assertEquals(1, data(admin, "page/release", "id", page).getIntValue("releaseStatus"));
		call(admin, "page/update", "id", page, "content", "draft two", "preview", "draft two");
		JSONObject view = detail(admin, page);
		// After another edit, the status becomes 3 and the normal view still shows the released
		// text. Only fromEdit shows the draft.
		assertEquals(List.of(3, "draft one"), List.of(view.getJSONObject("wikiPage").getIntValue("releaseStatus"), view.getString("content")));
		assertEquals("draft two", data(admin, "page/detail", "id", page, "fromEdit", true).getString("content"));
		// With release set to true, the update publishes in the same call, and nothing is left
		// waiting.
		call(admin, "page/update", "id", page, "content", "final", "preview", "final", "release", true);
		view = detail(admin, page);
		assertEquals(List.of("final", false), List.of(view.getString("content"), view.getBooleanValue("waitRelease")));
	}

	@Test
	void searchFindsContentAndTitles() throws Exception {
		WikiClient admin = client().loginAdmin();
		long space = newSpace(admin);
		// word() gives fresh words, so no other page can match them.
		String inContent = word();
		String inTitle = word();
		long page = newPage(admin, space, 0, "About " + inTitle, "some text with " + inContent + " inside");
		JSONArray hits = rows(admin, "page/search", "keywords", inContent);
		assertEquals(List.of(page), ids(hits, "pageId"));
		// The preview wraps the matched word in a tag, which is checked here as ">word<".
		assertTrue(hits.getJSONObject(0).getString("previewContent").contains(">" + inContent + "<"), hits.toString());
		assertEquals(List.of(page), ids(rows(admin, "page/search", "keywords", inTitle, "spaceId", space), "pageId"));
		// A word that appears nowhere finds nothing, and after the page is deleted its content
		// word finds nothing either.
		assertTrue(rows(admin, "page/search", "keywords", word()).isEmpty());
		call(admin, "page/delete", "pageId", page);
		assertTrue(rows(admin, "page/search", "keywords", inContent).isEmpty());
	}

	@Test
	void historyRollbackAndDelete() throws Exception {
		WikiClient admin = client().loginAdmin();
		long space = newSpace(admin);
		long page = newPage(admin, space, 0, "Doc", "version one");
		call(admin, "page/update", "id", page, "name", "Doc 2", "content", "version two", "preview", "version two");
		call(admin, "page/update", "id", page, "content", "version three", "preview", "version three");
		// Each of the two updates stored the version it replaced, which makes two rows. Index 1 is
		// the oldest, so the newest comes first.
		JSONArray history = rows(admin, "page/history/list", "pageId", page, "pageNum", 1);
		assertEquals(2, history.size());
		long oldest = history.getJSONObject(1).getLongValue("id");
		JSONObject detail = data(admin, "page/history/detail", "id", oldest);
		// The oldest row keeps both the first content and the first name, "Doc".
		assertEquals(List.of("version one", "Doc"), List.of(detail.getString("content"), detail.getString("name")));
		call(admin, "page/history/updateDesc", "id", oldest, "description", "the start");
		assertEquals("the start", data(admin, "page/history/detail", "id", oldest).getString("description"));

		// rollback saves the old content and name; the replaced content goes into the history
		call(admin, "page/history/rollback", "id", oldest);
		detail = data(admin, "page/detail", "id", page);
		assertEquals(List.of("version one", "Doc"), List.of(detail.getString("content"), detail.getJSONObject("wikiPage").getString("name")));
		long newest = rows(admin, "page/history/list", "pageId", page, "pageNum", 1).getJSONObject(0).getLongValue("id");
		// The rollback saved the replaced "version three" as the newest history row.
		assertEquals("version three", data(admin, "page/history/detail", "id", newest).getString("content"));

		call(admin, "page/history/delete", "id", oldest);
		// There were 2 rows before the rollback. The rollback adds 1, making 3, and deleting the
		// oldest leaves 2.
		assertEquals(2, call(admin, "page/history/list", "pageId", page, "pageNum", 1).getLongValue("total"));
	}

	@Test
	void likesAndComments() throws Exception {
		WikiClient admin = client().loginAdmin();
		long page = newPage(admin, newSpace(admin), 0, "Doc", "x");
		// a like toggles
		assertEquals(1, call(admin, "page/zan/update", "pageId", page).getIntValue("data"));
		assertEquals(List.of(page), ids(rows(admin, "page/zan/list", "pageId", page), "pageId"));
		JSONObject detail = data(admin, "page/detail", "id", page);
		// selfZan and zanNum both read 1 while the like is set.
		assertEquals(List.of(1, 1), List.of(detail.getIntValue("selfZan"), detail.getJSONObject("wikiPage").getIntValue("zanNum")));
		assertEquals(0, call(admin, "page/zan/update", "pageId", page).getIntValue("data"));

		call(admin, "page/comment/update", "pageId", page, "content", "first note");
		JSONObject comment = rows(admin, "page/comment/list", "pageId", page).getJSONObject(0);
		// Because this update carries the comment id, it edits the comment instead of adding a new
		// one.
		call(admin, "page/comment/update", "id", comment.getLongValue("id"), "pageId", page, "content", "edited note");
		assertEquals("edited note", rows(admin, "page/comment/list", "pageId", page).getJSONObject(0).getString("content"));
		call(admin, "page/comment/delete", "id", comment.getLongValue("id"));
		assertTrue(rows(admin, "page/comment/list", "pageId", page).isEmpty());
	}

	@Test
	void tagTreesAndPageTags() throws Exception {
		WikiClient admin = client().loginAdmin();
		long space = newSpace(admin);
		long page = newPage(admin, space, 0, "Doc", "x");
		// add answers with the new tag's id
		long spaceTag = data(admin, "wiki-tags/add", "tagName", "space tag", "tagType", 2, "spaceId", space).getLongValue("id");
		// tagType 3 makes a tag of the user, with no space. The space tag above uses tagType 2
		// together with a spaceId.
		long mine = data(admin, "wiki-tags/add", "tagName", "mine", "tagType", 3).getLongValue("id");
		long child = data(admin, "wiki-tags/add", "tagName", "mine child", "tagType", 3, "parentId", mine).getLongValue("id");
		assertTrue(mine > 0 && child > mine);
		call(admin, "wiki-tags/update", "id", spaceTag, "tagName", "renamed", "tagColor", "#f00");
		JSONObject trees = data(admin, "wiki-tags/list", "spaceId", space);
		assertEquals(List.of("renamed"), trees.getJSONArray("spaceTags").stream().map(t -> ((JSONObject) t).getString("tagName")).toList());
		// userTags can hold tags left by other tests, so this tag is picked out by its id.
		JSONObject myTag = trees.getJSONArray("userTags").stream().map(JSONObject.class::cast).filter(t -> t.getLongValue("id") == mine).findFirst().get();
		assertEquals(child, myTag.getJSONArray("children").getJSONObject(0).getLongValue("id"));

		call(admin, "wiki-page-tags/update", "pageId", page, "tagIds", spaceTag + "," + child);
		// Sorting by id gives spaceTag first, because it was added before child.
		assertEquals(List.of(spaceTag, child), data(admin, "page/detail", "id", page).getJSONArray("pageTags").stream().map(t -> ((JSONObject) t).getLong("id")).sorted().toList());
		assertEquals(List.of("Doc"), tree(rows(admin, "page/list", "spaceId", space, "tagIds", String.valueOf(child))));
		// a tag whose subtree is in use stays
		assertEquals(msg(ErrorMessage.TAG_IN_USED), refusal(admin, "wiki-tags/delete", "id", mine));
		// With child detached from the page, nothing under mine is in use, so deleting mine
		// succeeds. Child goes with it, as the check below confirms.
		call(admin, "wiki-page-tags/update", "pageId", page, "tagIds", String.valueOf(spaceTag));
		call(admin, "wiki-tags/delete", "id", mine);
		trees = data(admin, "wiki-tags/list", "spaceId", space);
		assertTrue(trees.getJSONArray("userTags").stream().noneMatch(t -> List.of(mine, child).contains(((JSONObject) t).getLong("id"))));
	}

	@Test
	void templatesByPage() throws Exception {
		WikiClient admin = client().loginAdmin();
		long space = newSpace(admin);
		long page = newPage(admin, space, 0, "Template page", "x");
		String tag = unique("tpl");
		// The template is keyed by the page, and a unique tagName keeps the list below limited to
		// it.
		call(admin, "page/template/update", "pageId", page, "tagName", tag, "shareStatus", 1);
		JSONArray templates = rows(admin, "page/template/list", "tagName", tag);
		assertEquals(page, templates.getJSONObject(0).getLongValue("id"));
		assertTrue(templates.getJSONObject(0).getBooleanValue("myTemplate"));
		assertEquals(tag, data(admin, "page/template/detail", "pageId", page).getString("tagName"));
		call(admin, "page/template/delete", "id", page);
		// After the delete, the detail has no data, and a second delete is refused as not found.
		assertNull(call(admin, "page/template/detail", "pageId", page).get("data"));
		assertEquals(msg(ErrorMessage.TEMPLATE_NOT_FOUND), refusal(admin, "page/template/delete", "id", page));
	}
}
