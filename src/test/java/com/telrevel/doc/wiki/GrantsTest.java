package com.telrevel.doc.wiki;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.alibaba.fastjson2.JSONObject;
import com.telrevel.doc.WikiClient;
import com.telrevel.doc.commerce.Roles.Role2;
import com.telrevel.doc.data.repository.manage.entity.UserInfo;
import com.telrevel.doc.data.repository.manage.entity.WikiPage;
import com.telrevel.doc.data.repository.manage.entity.WikiSpace;
import com.telrevel.doc.enums.ErrorMessage;
import com.telrevel.doc.enums.PageOperation;
import com.telrevel.doc.openapi.param.PageDetailParam;
import com.telrevel.doc.openapi.param.PageUpdateParam;
import com.telrevel.doc.param.SpaceListParam;
import com.telrevel.doc.release.MessageUtil;
import com.telrevel.doc.service.UserAuthService;
import com.telrevel.doc.service.UserDataAuthService;
import com.telrevel.doc.service.UserDepartmentService;
import com.telrevel.doc.service.UserInfoService;
import com.telrevel.doc.upload.WikiPageWebService;
import com.telrevel.doc.user.DocUserDetails;
import com.telrevel.doc.user.UserContext;
import com.telrevel.doc.x.result.Result;

import java.util.concurrent.Callable;

import org.junit.jupiter.api.Test;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * Members and grants through /doc-wiki/user/data/auth/*, and the checks a second user meets. Unlicensed
 * only admin logs in and no account can be added, so the second user is the one the code adds for the
 * signed open API, set up as a login would (its own authorities: none), the services called as it.
 */
class GrantsTest extends WikiTestSupport {
	private DocUserDetails secondUser() throws Exception {
		configureOpenApiKey();
		ok(openApi("/space/list"));
		UserInfo user = bean(UserInfoService.class).findUserByAccountAndType("sys-open-api", null);
		return new DocUserDetails(user, bean(UserDepartmentService.class).loadUserDepartmentItem(user.getId()),
				bean(UserAuthService.class).listUserAuthInfos(user.getId()));
	}

	private static <T> T as(DocUserDetails user, Callable<T> call) throws Exception {
		UserContext.setCurrentUser(null, user);
		try {
			return call.call();
		} finally {
			UserContext.clean();
		}
	}

	/**
	 * The refusal of a call made as the user, null when it succeeds.
	 */
	private static String refused(DocUserDetails user, Callable<Result<?>> call) throws Exception {
		Result<?> result = as(user, call);
		return result.isOk() ? null : result.getErrMsg();
	}

	/**
	 * Saves the page as the user, or a new one under parent when page is 0.
	 */
	private static String save(DocUserDetails user, long page, long space, long parent) throws Exception {
		WikiPage wikiPage = page > 0 ? new WikiPage().setId(page) : new WikiPage().setSpaceId(space).setParentId(parent).setName(unique("new"));
		PageUpdateParam param = new PageUpdateParam();
		param.setContent("saved by the second user");
		return refused(user, () -> bean(WikiPageWebService.class).updatePage(wikiPage, param, true));
	}

	private static String edit(DocUserDetails user, long page) throws Exception {
		return save(user, page, 0, 0);
	}

	private static String view(DocUserDetails user, long page) throws Exception {
		PageDetailParam param = new PageDetailParam();
		param.setId(page);
		return refused(user, () -> bean(WikiPageWebService.class).detail(param));
	}

	private static void grant(WikiClient admin, DocUserDetails user, Role2 role, long space) throws Exception {
		call(admin, "user/data/auth/space/update", "userIds", user.getUserId(), "sysModuleType", role.getCode(), "sysModuleId", space);
	}

	@Test
	void grantsDecideWhatASecondUserMayDo() throws Exception {
		DocUserDetails user = secondUser();
		WikiClient admin = client().loginAdmin();
		long space = newSpace(admin, "type", 2);
		long page = newPage(admin, space, 0, "Granted", "x");
		String noEdit = msg(ErrorMessage.NO_PERMISSION_TO_EDIT_ARTICLE);

		// without a grant the private space is hidden and closed
		assertFalse(as(user, () -> bean(com.telrevel.doc.core.upload.WikiSpaceManager.class).listSpaces(new WikiSpace(), new SpaceListParam()))
				.stream().anyMatch(s -> s.getId() == space));
		assertEquals(msg(ErrorMessage.NO_PERMISSION_TO_VIEW_SPACE_ARTICLE_DETAILS), view(user, page));
		assertEquals(noEdit, edit(user, page));

		// a space editor edits and creates, but does not manage the members
		grant(admin, user, Role2.SPACE_EDITOR, space);
		JSONObject member = rows(admin, "user/data/auth/space/list", "sysModuleId", space, "authType", 1).getJSONObject(0);
		assertEquals(user.getUserId(), member.getLong("dataId"));
		assertEquals(Role2.SPACE_EDITOR.getCode(), member.getIntValue("sysModuleType"));
		assertNull(edit(user, page));
		assertEquals("saved by the second user", data(admin, "page/detail", "id", page).getString("content"));
		assertNull(save(user, 0, space, 0));
		assertEquals(msg(ErrorMessage.NO_PERMISSION_TO_VIEW_SPACE_MEMBERS),
				refused(user, () -> bean(UserDataAuthService.class).listDataAuthItemsByRole(space, 1, 1, null)));

		// the same grant as viewer replaces the editor role: reading only
		grant(admin, user, Role2.SPACE_VIEWER, space);
		assertNull(view(user, page));
		assertEquals(noEdit, edit(user, page));

		// a manager is listed with the creator; revoking the grant closes the space again
		grant(admin, user, Role2.SPACE_MANAGE, space);
		assertEquals(2, rows(admin, "user/data/auth/space/manager", "sysModuleId", space).size());
		assertNull(refused(user, () -> bean(UserDataAuthService.class).listDataAuthItemsByRole(space, 1, 1, null)));
		call(admin, "user/data/auth/space/delete", "id", member.getLongValue("id"));
		assertNull(call(admin, "user/data/auth/space/list", "sysModuleId", space).get("data"));
		assertEquals(noEdit, edit(user, page));
	}

	@Test
	void pageCollaboratorsAndEditLocks() throws Exception {
		DocUserDetails user = secondUser();
		WikiClient admin = client().loginAdmin();
		long space = newSpace(admin, "type", 2);
		long page = newPage(admin, space, 0, "Granted", "x");
		long child = newPage(admin, space, page, "Child", "x");
		long sibling = newPage(admin, space, 0, "Not granted", "x");
		String noEdit = msg(ErrorMessage.NO_PERMISSION_TO_EDIT_ARTICLE);

		call(admin, "user/data/auth/page/update", "userIds", user.getUserId(), "sysModuleType", Role2.PAGE_EDITOR.getCode(),
				"sysModuleId", page, "includeChildrenPage", 1);
		JSONObject collaborator = rows(admin, "user/data/auth/page/list", "sysModuleId", page).getJSONObject(0);
		assertEquals("Granted", collaborator.getString("pageName"));
		JSONObject logged = rows(admin, "page-action-log/list", "spaceId", space, "pageId", page, "pageNum", 1, "pageSize", 10).getJSONObject(0);
		assertEquals(PageOperation.PAGE_AUTH.getValue(), logged.getInteger("actionType"));
		assertEquals(user.getUserId(), logged.getLong("targetUserId"));

		// the grant covers the page and its children, nothing beside them
		assertNull(edit(user, page));
		assertNull(edit(user, child));
		assertEquals(noEdit, edit(user, sibling));
		assertNull(save(user, 0, space, page));
		assertEquals(msg(ErrorMessage.NO_PERMISSION_TO_ADD_SPACE_ARTICLE), save(user, 0, space, 0));

		// a page another user has open in the editor is refused until unlocked
		call(admin, "page/lock", "pageId", page);
		String adminName = bean(JdbcTemplate.class).queryForObject("select user_name from user_info where id = 1", String.class);
		assertEquals(MessageUtil.getMessage(ErrorMessage.PAGE_BEING_EDITED_BY, adminName), edit(user, page));
		call(admin, "page/unlock", "pageId", page);
		assertNull(edit(user, page));

		call(admin, "user/data/auth/page/delete", "id", collaborator.getLongValue("id"));
		assertEquals(noEdit, edit(user, page));
	}
}
