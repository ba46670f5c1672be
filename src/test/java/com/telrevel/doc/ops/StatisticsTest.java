/*
 * Creates activity through the API, reads the raw per-day counters with JDBC, moves them to
 * yesterday and calls the statistics task directly. moveToDay is what makes counters eligible: the
 * roll-up covers yesterday, and the quiet space's counters left on today produce no rows. The
 * tests then query the total, page and user lists for that day across dimensions 1 to 3. They also
 * check the error messages for an unknown dimension and for a missing space.
 */
package com.telrevel.doc.ops;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson2.JSONArray;
import com.alibaba.fastjson2.JSONObject;
import com.telrevel.doc.WikiClient;
import com.telrevel.doc.enums.ErrorMessage;
import com.telrevel.doc.x.task.StatisticsTask;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * Page activity made through the app is counted per day, rolled up by the daily statistics task
 * (called as the daily worker calls it) and shown by the statistics lists.
 */
class StatisticsTest extends OpsSupport {

	/**
	 * The day passes: this space's counters become yesterday's, the day the roll-up covers.
	 */
	private static void moveToDay(long spaceId, int dt) {
		// Rewrites dt on every counter row of the space, so all of that space's activity lands on
		// the one given day.
		bean(JdbcTemplate.class).update("update wiki_statistics_action_flow set dt = ? where space_id = ?", dt, spaceId);
	}

	@Test
	void activityIsCountedRolledUpAndListed() throws Exception {
		WikiClient admin = client().loginAdmin();
		long space = newSpace(admin, unique("stats"));
		String name = unique("counted");
		long page = newPage(admin, space, name);
		// Editing the new page gives update_page_num 1.
		ok(admin.post("/doc-wiki/page/update", "id", page, "content", "<p>edited</p>", "preview", "edited"));
		ok(admin.post("/doc-wiki/page/detail", "id", page));
		// Two detail calls give visit_count 2.
		ok(admin.post("/doc-wiki/page/detail", "id", page));
		ok(admin.post("/doc-wiki/page/zan/update", "pageId", page, "yn", 1));
		ok(admin.post("/doc-wiki/page/favorite/update", "pageId", page, "favorite", 1));
		ok(admin.post("/doc-wiki/page/comment/update", "pageId", page, "content", "a comment"));

		// queryForMap needs exactly one row. All this activity by one user, on one day, in one
		// space, shares a single counter row.
		Map<String, Object> flow = bean(JdbcTemplate.class).queryForMap("select * from wiki_statistics_action_flow where space_id = ?", space);
		assertEquals(day(0), flow.get("dt"));
		assertEquals(1L, ((Number) flow.get("user_id")).longValue());
		// In order: created, updated, visits, likes, favourites, comments. Only the visits reach
		// 2.
		assertEquals(List.of(1, 1, 2, 1, 1, 1), List.of(flow.get("create_page_num"), flow.get("update_page_num"),
				flow.get("visit_count"), flow.get("zan_num"), flow.get("favorite_num"), flow.get("comment_num")));

		moveToDay(space, day(-1));
		// Called directly, with the counters already moved to yesterday.
		bean(StatisticsTask.class).calculateStatistics();

		JSONObject total = ok(admin.post("/doc-wiki/statistics-total/yesterday", "spaceId", space)).getJSONObject("data");
		assertEquals(day(-1), total.getIntValue("dt"));
		assertEquals(1, total.getIntValue("totalPageNum"));
		assertEquals(1, total.getIntValue("createPageNum"));
		assertEquals(1, total.getIntValue("updatePageNum"));
		// One distinct visitor despite two visits.
		assertEquals(1, total.getIntValue("visitUserNum"));
		assertEquals(2, total.getIntValue("visitCount"));
		assertEquals(1, total.getIntValue("zanNum"));
		assertEquals(1, total.getIntValue("favoriteNum"));
		assertEquals(1, total.getIntValue("commentNum"));
		// the day, its week and its month each have their row, which the list finds by dimension
		for (int dimension = 1; dimension <= 3; dimension++) {
			// Each dimension yields exactly one row holding the same two visits, since only one
			// day has activity.
			JSONArray rows = ok(admin.post("/doc-wiki/statistics-total/list", "spaceId", space, "dimension", dimension,
					"startDt", day(-1), "endDt", day(-1), "pageNum", 1)).getJSONArray("data");
			assertEquals(1, rows.size(), "dimension " + dimension + ": " + rows);
			assertEquals(2, rows.getJSONObject(0).getIntValue("visitCount"));
		}

		// total counts the pages with activity, here the single page.
		JSONObject pages = ok(admin.post("/doc-wiki/statistics-page/list", "spaceId", space, "dimension", 1,
				"startDt", day(-1), "endDt", day(-1), "pageNum", 1, "pageSize", 10));
		assertEquals(1, pages.getIntValue("total"));
		JSONObject pageRow = pages.getJSONArray("data").getJSONObject(0);
		assertEquals(page, pageRow.getLongValue("pageId"));
		assertEquals(name, pageRow.getString("pageName"));
		assertEquals(2, pageRow.getIntValue("visitCount"));
		assertEquals(1, pageRow.getIntValue("commentNum"));
		// The page's trend for dimension 3 has one point, carrying the one like.
		JSONArray pageTrend = ok(admin.post("/doc-wiki/statistics-page/listTrend", "spaceId", space, "pageId", page,
				"dimension", 3, "startDt", day(-1), "endDt", day(-1))).getJSONArray("data");
		assertEquals(1, pageTrend.size());
		assertEquals(1, pageTrend.getJSONObject(0).getIntValue("zanNum"));

		// the admin made the page and acted on it: own actions and the ones received on it
		JSONObject users = ok(admin.post("/doc-wiki/statistics-user/list", "spaceId", space, "dimension", 1,
				"startDt", day(-1), "endDt", day(-1), "pageNum", 1, "pageSize", 10));
		assertEquals(1, users.getIntValue("total"));
		JSONObject userRow = users.getJSONArray("data").getJSONObject(0);
		assertEquals(1L, userRow.getLongValue("userId"));
		assertEquals(1, userRow.getIntValue("createPageNum"));
		assertEquals(2, userRow.getIntValue("visitCount"));
		// Received counts are those on pages this user made. The admin visited their own page
		// twice, so 2 appears both as made and as received.
		assertEquals(2, userRow.getIntValue("receivedVisitCount"));
		assertEquals(1, userRow.getIntValue("receivedFavoriteNum"));
		JSONArray userTrend = ok(admin.post("/doc-wiki/statistics-user/listTrend", "spaceId", space, "userId", 1,
				"dimension", 2, "startDt", day(-1), "endDt", day(-1))).getJSONArray("data");
		assertEquals(1, userTrend.size());
		assertEquals(1, userTrend.getJSONObject(0).getIntValue("receivedCommentNum"));
	}

	/**
	 * Sets up three spaces. quiet has only today's page creation. busy has yesterday's creation
	 * and visit. old has counters 40 days back, beyond the 33-day purge.
	 */
	@Test
	void dayWithoutActivityHasNoRowsAndRerunsCountOnce() throws Exception {
		WikiClient admin = client().loginAdmin();
		long quiet = newSpace(admin, unique("quiet"));
		newPage(admin, quiet, unique("made-today"));
		long busy = newSpace(admin, unique("busy"));
		long visited = newPage(admin, busy, unique("visited"));
		ok(admin.post("/doc-wiki/page/detail", "id", visited));
		// busy's create and visit move to yesterday together.
		moveToDay(busy, day(-1));
		// counters older than 33 days are purged by the run
		long old = newSpace(admin, unique("old"));
		newPage(admin, old, unique("long-ago"));
		moveToDay(old, day(-40));

		// The task runs twice on purpose: the second run must replace the first run's rows, not
		// add to them.
		bean(StatisticsTask.class).calculateStatistics();
		bean(StatisticsTask.class).calculateStatistics();

		// nothing happened in the quiet space yesterday: no row, empty lists
		assertNull(ok(admin.post("/doc-wiki/statistics-total/yesterday", "spaceId", quiet)).get("data"));
		assertTrue(ok(admin.post("/doc-wiki/statistics-total/list", "spaceId", quiet, "dimension", 1,
				"startDt", day(-1), "endDt", day(-1), "pageNum", 1)).getJSONArray("data").isEmpty());
		assertEquals(0, ok(admin.post("/doc-wiki/statistics-page/list", "spaceId", quiet, "dimension", 1,
				"startDt", day(-1), "endDt", day(-1), "pageNum", 1, "pageSize", 10)).getIntValue("total"));
		// the second run replaced the first one's rows
		JSONObject total = ok(admin.post("/doc-wiki/statistics-total/yesterday", "spaceId", busy)).getJSONObject("data");
		// 1, not 2, shows the rerun replaced the rows rather than summing them.
		assertEquals(1, total.getIntValue("visitCount"));
		assertEquals(1, total.getIntValue("createPageNum"));
		assertEquals(1, ok(admin.post("/doc-wiki/statistics-page/listTrend", "spaceId", busy, "pageId", visited,
				"dimension", 1, "startDt", day(-1), "endDt", day(-1))).getJSONArray("data").size());

		JdbcTemplate jdbc = bean(JdbcTemplate.class);
		// The counter rows dated 40 days back are gone after the run.
		assertEquals(0, jdbc.queryForObject("select count(*) from wiki_statistics_action_flow where space_id = ?", Integer.class, old));
		// quiet's counter row is still dated today, so it is kept and not rolled up.
		assertEquals(1, jdbc.queryForObject("select count(*) from wiki_statistics_action_flow where space_id = ?", Integer.class, quiet));
	}

	@Test
	void listsNeedAKnownDimension() throws Exception {
		WikiClient admin = client().loginAdmin();
		long space = newSpace(admin, unique("dimension"));
		// Dimension 4 is outside the accepted values and returns UNSUPPORTED_TIME_TYPE. Space -1
		// returns the no-view-permission message.
		assertEquals(ErrorMessage.UNSUPPORTED_TIME_TYPE.getMessage(), admin.post("/doc-wiki/statistics-total/list",
				"spaceId", space, "dimension", 4, "startDt", day(-1), "endDt", day(-1), "pageNum", 1).getString("errMsg"));
		// a space that doesn't exist has no statistics to show
		assertEquals(ErrorMessage.NO_VIEW_PERMISSION_FOR_SPACE_STATS.getMessage(), admin.post("/doc-wiki/statistics-user/list",
				"spaceId", -1, "dimension", 1, "startDt", day(-1), "endDt", day(-1), "pageNum", 1).getString("errMsg"));
	}
}
