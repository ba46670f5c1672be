/*
 * Tests the space endpoints over HTTP as the admin, with each test making its own spaces, pages
 * and groups under unique names so runs do not collide. Each test drives a chain of calls and
 * asserts on what the listing or detail endpoints return afterwards. Ids from one response feed
 * the next request. Deletion is reversible through the same update call. Ordering is checked by
 * seqNo values after moves and copies.
 */
package com.telrevel.doc.wiki;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson2.JSONArray;
import com.alibaba.fastjson2.JSONObject;
import com.telrevel.doc.WikiClient;
import com.telrevel.doc.enums.ErrorMessage;

import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * Spaces through /doc-wiki/space/*: create, edit, list, detail, favourite, delete to the recycle bin,
 * copy, groups and ordering, per-user settings, API environments.
 */
class SpaceTest extends WikiTestSupport {
	/**
	 * Returns the first element whose id equals the given one, or null when none matches; the
	 * tests use null to mean the space is not listed.
	 */
	static JSONObject find(JSONArray spaces, long id) {
		return spaces.stream().map(JSONObject.class::cast).filter(s -> s.getLongValue("id") == id).findFirst().orElse(null);
	}

	@Test
	void createEditListFavouriteAndRecycle() throws Exception {
		WikiClient admin = client().loginAdmin();
		String uuid = unique("code");
		// No id in the request, so space/update creates a space and returns it; the uuid is the
		// unique code checked again in emptyNameAndUsedCodesAreRefused.
		JSONObject created = data(admin, "space/update", "name", unique("Team"), "type", 2, "uuid", uuid);
		long id = created.getLongValue("id");
		assertFalse(created.containsKey("removed"), created.toString());
		// The same endpoint with an id edits the existing space instead of creating one.
		call(admin, "space/update", "id", id, "name", "Team renamed", "spaceExplain", "about");
		JSONObject detail = data(admin, "space/detail", "id", id);
		// delFlag 0 in the detail is the not-deleted state that the recycle steps below toggle.
		assertEquals(List.of("Team renamed", uuid, 0), List.of(detail.getString("name"), detail.getString("uuid"), detail.getIntValue("delFlag")));

		// delFlag 0 on the favourite call adds the favourite, which the list then reports as
		// favorite 1.
		call(admin, "space/favorite/update", "spaceId", id, "delFlag", 0);
		JSONObject listed = find(rows(admin, "space/list", "authType", "manager"), id);
		assertEquals(1, listed.getIntValue("favorite"));
		assertTrue(listed.getBooleanValue("isManager"));

		// a page view puts the space on the recently visited list
		long page = newPage(admin, id, 0, "p", "text");
		call(admin, "page/detail", "id", page);
		// The recently visited list puts the latest visit first, so row 0 must be this space.
		assertEquals(id, rows(admin, "space/recentlyList").getJSONObject(0).getLongValue("id"));

		// delete moves the space to the recycle bin; setting delFlag back restores it
		call(admin, "space/updateAuth", "id", id, "delFlag", 1, "copyControl", 1);
		assertNull(find(rows(admin, "space/list"), id));
		// A page size of 1000 is used so that the new space falls in the first page even when
		// earlier runs left other spaces in the bin.
		assertEquals(1, find(rows(admin, "space/recycleList", "pageNum", 1, "pageSize", 1000), id).getIntValue("copyControl"));
		// A deleted space is treated as not found by the page endpoints, not as an empty space.
		assertEquals(msg(ErrorMessage.SPECIFIED_SPACE_NOT_FOUND), refusal(admin, "page/list", "spaceId", id));
		call(admin, "space/updateAuth", "id", id, "delFlag", 0);
		assertEquals(id, find(rows(admin, "space/list"), id).getLongValue("id"));
	}

	@Test
	void emptyNameAndUsedCodesAreRefused() throws Exception {
		WikiClient admin = client().loginAdmin();
		// A name of only whitespace counts as empty.
		assertEquals(msg(ErrorMessage.SPACE_NAME_CANNOT_BE_EMPTY), refusal(admin, "space/update", "name", " "));
		String uuid = unique("code");
		long space = newSpace(admin, "uuid", uuid);
		// A second space may not take a code already given to a space.
		assertEquals(msg(ErrorMessage.SPACE_UNIQUE_CODE_USED), refusal(admin, "space/update", "name", "x", "uuid", uuid));
		// a code already given to a shared page is taken too
		long page = newPage(admin, space, 0, "p", "x");
		String pageCode = unique("pagecode");
		// Sharing the page with a code also reserves that code, so space/update refuses it with a
		// message of its own.
		call(admin, "page/sharePage", "id", page, "shareFlag", 0, "uuid", pageCode);
		assertEquals(msg(ErrorMessage.SPACE_UNIQUE_CODE_USED_BY_PAGE), refusal(admin, "space/update", "name", "x", "uuid", pageCode));
		assertEquals(msg(ErrorMessage.TARGET_SPACE_CANNOT_BE_CURRENT_SPACE),
				refusal(admin, "space/copy", "sourceSpaceId", space, "targetSpaceId", space));
	}

	@Test
	void copyPutsTheWholeTreeAfterTheTargetsPages() throws Exception {
		WikiClient admin = client().loginAdmin();
		long source = newSpace(admin);
		long target = newSpace(admin);
		long first = newPage(admin, source, 0, "First", "one");
		newPage(admin, source, first, "Child A", "a");
		newPage(admin, source, first, "Child B", "b");
		newPage(admin, source, 0, "Second", "two");
		newPage(admin, target, 0, "Existing", "e");
		call(admin, "space/copy", "sourceSpaceId", source, "targetSpaceId", target);
		JSONArray copied = rows(admin, "page/list", "spaceId", target);
		// tree indents each child by two spaces, so the copied pages follow the target's own page,
		// and the children stay under First in their order.
		assertEquals(List.of("Existing", "First", "  Child A", "  Child B", "Second"), tree(copied));
		// Only the three top-level nodes are mapped, and their seqNo runs 1, 2, 3 across the
		// existing page and the copied ones.
		assertEquals(List.of(1, 2, 3), copied.stream().map(n -> ((JSONObject) n).getIntValue("seqNo")).toList());
		// Index 1 is the copied First, and its child 0 is the copy of Child A, whose content must
		// have been carried over.
		long childA = copied.getJSONObject(1).getJSONArray("children").getJSONObject(0).getLongValue("id");
		assertEquals("a", data(admin, "page/detail", "id", childA).getString("content"));
	}

	@Test
	void groupsAndMoveOrdering() throws Exception {
		WikiClient admin = client().loginAdmin();
		String name = unique("group");
		long groupId = data(admin, "space/group/update", "groupName", name).getLongValue("id");
		// A second group with the same name is refused.
		assertEquals(msg(ErrorMessage.GROUP_NAME_MUST_BE_UNIQUE), refusal(admin, "space/group/update", "groupName", name));
		long other = data(admin, "space/group/update", "groupName", unique("group")).getLongValue("id");
		// newIndex is 1-based: moving to 1 makes the group the first row of the list.
		call(admin, "space/group/move", "id", other, "newIndex", 1);
		assertEquals(other, rows(admin, "space/group/list").getJSONObject(0).getLongValue("id"));

		// each space moved to the top of the group pushes the others down
		long a = newSpace(admin);
		long b = newSpace(admin);
		long c = newSpace(admin);
		// Each move to index 1 puts the space on top: after a, b, c the order is c, b, a.
		for (long space : new long[] {a, b, c}) {
			call(admin, "space/move", "id", space, "groupId", groupId, "newIndex", 1);
		}
		// Moving a to index 2 turns c, b, a into c, a, b, which the assertion below reads as seqNo
		// 1, 2, 3.
		call(admin, "space/move", "id", a, "groupId", groupId, "newIndex", 2);
		JSONArray spaces = rows(admin, "space/list");
		assertEquals(List.of(1, 2, 3), List.of(find(spaces, c).getIntValue("seqNo"), find(spaces, a).getIntValue("seqNo"), find(spaces, b).getIntValue("seqNo")));

		// deleting the group frees its spaces
		call(admin, "space/group/delete", "id", groupId);
		assertFalse(rows(admin, "space/group/list").stream().anyMatch(g -> ((JSONObject) g).getLongValue("id") == groupId));
		// After the group is deleted, its spaces report groupId 0.
		assertEquals(0, find(rows(admin, "space/list"), a).getLongValue("groupId"));
	}

	@Test
	void userSettingsAndApiEnvironments() throws Exception {
		WikiClient admin = client().loginAdmin();
		// Settings are name and value pairs for the calling user; the list returns them as one
		// object keyed by name.
		call(admin, "space/setting/update", "name", "wiki_only_show_favorite", "value", "1");
		assertEquals("1", data(admin, "space/setting/list").getString("wiki_only_show_favorite"));
		// The detail call returns the bare value as data, which is why it is read through call and
		// not data.
		assertEquals("1", call(admin, "space/setting/detail", "name", "wiki_only_show_favorite").getString("data"));

		long space = newSpace(admin);
		call(admin, "space/apiEnv/create", "spaceId", space, "name", "test");
		call(admin, "space/apiEnv/service/create", "spaceId", space, "name", "orders");
		// apiEnv/detail is keyed by the space id and returns the environments and services of the
		// space.
		JSONObject envs = data(admin, "space/apiEnv/detail", "id", space);
		long env = envs.getJSONArray("envList").getJSONObject(0).getLongValue("id");
		long service = envs.getJSONArray("serviceList").getJSONObject(0).getLongValue("id");
		// The URL is only stored and read back; the test never calls it.
		String url = "http://127.0.0.1:9/orders";
		// updateAll takes the whole environment list as one JSON string: the environment keeps its
		// id, is renamed and gets a URL for the service.
		call(admin, "space/apiEnv/updateAll", "spaceId", space, "envJson", "[{\"id\":" + env + ",\"name\":\"staging\",\"envServiceList\":[{\"serviceId\":"
				+ service + ",\"serviceUrl\":\"" + url + "\"}]}]");
		JSONObject updated = data(admin, "space/apiEnv/detail", "id", space).getJSONArray("envList").getJSONObject(0);
		assertEquals(List.of("staging", url), List.of(updated.getString("name"), updated.getJSONArray("envServiceList").getJSONObject(0).getString("serviceUrl")));
		call(admin, "space/apiEnv/service/delete", "id", service);
		call(admin, "space/apiEnv/delete", "id", env);
		// Once the only service and environment are deleted, the detail returns no data at all,
		// not empty lists.
		assertNull(call(admin, "space/apiEnv/detail", "id", space).get("data"));
	}
}
