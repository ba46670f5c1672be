/*
 * Drives the reader-feedback and custom-component endpoints end to end over HTTP. An anonymous
 * Reader bound to one IP posts comments through the open share API, while a logged-in admin counts
 * them, lists them and marks them processed. The component test takes one component through
 * create, duplicate check, search, detail, publication into the public system settings,
 * unpublishing, deletion and an anonymous call. Names come from unique, so the rows the tests pick
 * out by text or code are their own.
 */
package com.telrevel.doc.share;

import static com.telrevel.doc.enums.ErrorMessage.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson2.JSONArray;
import com.alibaba.fastjson2.JSONObject;
import com.telrevel.doc.WikiClient;
import com.telrevel.doc.release.MessageUtil;

import org.junit.jupiter.api.Test;

/**
 * Readers' feedback on shared pages, handled by the space's editors; custom editor components.
 */
class CommentAndComponentTest extends ShareFixture {

	@Test
	void readerFeedbackIsProcessedAndThrottled() throws Exception {
		WikiClient admin = client().loginAdmin();
		long spaceId = createSpace(admin, unique("Feedback ")).getLongValue("id");
		long pageId = createPage(admin, spaceId, 0, "Setup", "<p>step 1, step 2</p>");
		Reader reader = reader("10.6.5.1");
		String text = unique("Typo in step 2 ");
		// Each required field is checked on its own: without spaceId and pageId the page check
		// fires, and with them but without feedbackType the type check fires.
		refused(COMMENT_PAGE_EMPTY, reader.open("share-comment/update", "feedbackType", 1, "commentText", text));
		refused(FEEDBACK_TYPE_EMPTY, reader.open("share-comment/update", "spaceId", spaceId, "pageId", pageId, "commentText", text));
		// The count is read only after the refusals, so the expected plus one comes from the
		// single accepted comment.
		long before = ok(admin.post("/doc-wiki/share/comment/count")).getLongValue("data");
		ok(reader.open("share-comment/update", "spaceId", spaceId, "pageId", pageId, "feedbackType", 1,
				"commentText", text, "selectText", "step 2"));
		assertEquals(before + 1, ok(admin.post("/doc-wiki/share/comment/count")).getLongValue("data"));

		JSONArray open = rows(admin.post("/doc-wiki/share/comment/list", "processStatus", 0, "pageNum", 1, "pageSize", 100));
		// Open rows are filtered by the unique comment text, so feedback left by other runs is
		// ignored; the row's JSON must also carry the page title Setup.
		JSONObject comment = open.stream().map(JSONObject.class::cast).filter(x -> text.equals(x.getString("commentText"))).findFirst().orElseThrow();
		assertTrue(comment.toString().contains("Setup"), comment.toString());
		ok(admin.post("/doc-wiki/share/comment/processed", "id", comment.getLongValue("id")));
		// Marking the comment processed brings the count back to before, so the count covers
		// unprocessed feedback only.
		assertEquals(before, ok(admin.post("/doc-wiki/share/comment/count")).getLongValue("data"));
		assertTrue(rows(admin.post("/doc-wiki/share/comment/list", "processStatus", 1, "pageNum", 1, "pageSize", 100))
				.toString().contains(text));

		// at most 20 comments an hour on one space
		for (int i = 2; i <= 20; i++) {
			// The loop starts at 2 because the first comment still counts toward the hour even
			// though it was processed: comments 2 to 20 bring the total to 20, and the next post
			// is the 21st.
			ok(reader.open("share-comment/update", "spaceId", spaceId, "pageId", pageId, "feedbackType", 2, "commentText", "c" + i));
		}
		refused(COMMENTS_TOO_FREQUENT, reader.open("share-comment/update", "spaceId", spaceId, "pageId", pageId, "feedbackType", 2, "commentText", "one too many"));
	}

	@Test
	void customComponentsAreManaged() throws Exception {
		WikiClient admin = client().loginAdmin();
		String code = unique("org-chart-");
		// Without componentContent the create is refused; status 2 is the published state that the
		// settings check below expects.
		refused(COMPONENT_CONTENT_EMPTY, admin.post("/doc-wiki/wiki-custom-component/update", "componentName", "Org chart", "componentCode", code, "componentStatus", 2));
		long id = data(admin.post("/doc-wiki/wiki-custom-component/update", "componentName", "Org chart", "componentCode", code,
				"componentDesc", "draws the org chart", "componentStatus", 2, "componentContent", "<div class=\"org\"></div>",
				"templateCode", "<" + code + "/>")).getLongValue("id");
		// A second create with the same componentCode but another name fails, and the message is
		// formatted with the code, not the name.
		assertEquals(MessageUtil.getMessage(COMPONENT_NAME_DUPLICATE, code), admin.post("/doc-wiki/wiki-custom-component/update",
				"componentName", "Org chart 2", "componentCode", code).getString("errMsg"));
		// The componentName filter is given text from the description, so the list search also
		// reaches componentDesc.
		JSONArray list = rows(admin.post("/doc-wiki/wiki-custom-component/list", "componentName", "draws the org", "pageNum", 1, "pageSize", 20));
		assertTrue(list.toString().contains(code));
		assertEquals(code, data(admin.post("/doc-wiki/wiki-custom-component/detail", "id", id)).getString("componentCode"));
		// published components are offered to the editor through the public settings
		assertTrue(ok(client().post("/system/config/systemSetting")).toString().contains("<" + code + "/>"));

		// Switching componentStatus to 1 takes the template tag out of the public settings again.
		ok(admin.post("/doc-wiki/wiki-custom-component/update", "id", id, "componentStatus", 1));
		assertFalse(ok(client().post("/system/config/systemSetting")).toString().contains("<" + code + "/>"));
		ok(admin.post("/doc-wiki/wiki-custom-component/delete", "id", id));
		refused(RECORD_NOT_FOUND, admin.post("/doc-wiki/wiki-custom-component/detail", "id", id));
		// system managers only
		refused(LOGIN_REQUIRED, client().post("/doc-wiki/wiki-custom-component/list"));
	}
}
