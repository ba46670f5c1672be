/*
 * Runs the scheduled jobs directly through their beans against a running server, then checks the
 * results through HTTP calls, the JDBC template and the backup files on disk. configure rewrites
 * the storage and auto-backup settings and returns the earlier config; each test's finally block
 * passes that to restore, so later tests see the original settings. backups lists this month's zip
 * files under the store's dbBackup folder. awaitOrgSync polls until the external org sync reports
 * no running status. The daily-work test backdates the lease row by 13 hours before the first run,
 * so a second run straight after finds the lease taken.
 */
package com.telrevel.doc.ops;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cn.hutool.core.date.DateField;
import cn.hutool.core.date.DateTime;
import cn.hutool.core.util.ZipUtil;
import com.alibaba.fastjson2.JSONArray;
import com.alibaba.fastjson2.JSONObject;
import com.telrevel.doc.WikiClient;
import com.telrevel.doc.enums.SystemConfigKey;
import com.telrevel.doc.schedule.AuthSyncScheduledTask;
import com.telrevel.doc.schedule.DailyWorkerScheduledTask;
import com.telrevel.doc.service.SystemConfigService;
import com.telrevel.doc.x.task.DatabaseBackupTask;
import com.telrevel.stubs.FeishuStub;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * The scheduled jobs, called as the scheduler calls them: the daily work (database backup into the
 * current storage, statistics roll-up, org sync) once per 12 hours, and the licence refresh.
 */
class DailyWorkTest extends OpsSupport {

	/**
	 * Sets the storage and the auto-backup switch as an administrator does; returns the settings
	 * before, to put back.
	 */
	private static JSONObject configure(WikiClient admin, String storageType, Path uploadPath, Integer autoBackup) throws Exception {
		// Read before any change so the caller can put back both sections. The systemSetting part
		// is cloned, so putting enableAutoBackup into it leaves the returned snapshot unchanged.
		JSONObject before = ok(admin.post("/system/config/getEditConfig")).getJSONObject("data");
		JSONObject storage = JSONObject.of("fileStorageType", storageType, "uploadPath", uploadPath.toString());
		JSONObject systemSetting = before.getJSONObject("systemSetting").clone();
		// A null autoBackup is stored as given; the second test relies on null counting as
		// switched on.
		systemSetting.put("enableAutoBackup", autoBackup);
		ok(admin.post("/system/config/updateConfig", "wikiStorage", storage.toJSONString(), "systemSetting", systemSetting.toJSONString()));
		return before;
	}

	private static void restore(WikiClient admin, JSONObject before) throws Exception {
		// Writes back the two sections captured by configure. It runs in each finally block, so a
		// failed assertion still resets the storage.
		ok(admin.post("/system/config/updateConfig", "wikiStorage", before.getJSONObject("wikiStorage").toJSONString(),
				"systemSetting", before.getJSONObject("systemSetting").toJSONString()));
	}

	private static List<Path> backups(Path store) throws Exception {
		// Backups are grouped by the current year and month (yyyy/MM), so only zips written this
		// month are seen.
		Path folder = store.resolve("dbBackup").resolve(DateTime.now().toString("yyyy/MM"));
		// No folder means nothing was written this month; an empty list is returned instead of
		// letting Files.list throw.
		if (!Files.isDirectory(folder)) {
			return List.of();
		}
		// try-with-resources closes the directory stream. Only .zip entries count; other files in
		// the folder are ignored.
		try (Stream<Path> files = Files.list(folder)) {
			return files.filter(f -> f.toString().endsWith(".zip")).collect(Collectors.toList());
		}
	}

	private static void awaitOrgSync(WikiClient admin) throws Exception {
		// The first pause gives the asynchronous sync time to register its status before polling
		// starts.
		Thread.sleep(300);
		// Polls while the status endpoint returns data, at most 150 × 200 ms, about 30 s. On
		// timeout it returns silently, and the later assertions fail instead.
		for (int i = 0; i < 150 && admin.post("/department/syncExternal/status").get("data") != null; i++) {
			Thread.sleep(200);
		}
	}

	/**
	 * The department of that name in the tree of /department/list, or null.
	 */
	private static JSONObject department(WikiClient admin, String name) throws Exception {
		// Breadth-first walk. The list is copied into a mutable ArrayList and children are
		// appended to its end, so the loop's size check picks them up as it goes.
		List<JSONObject> nodes = new ArrayList<>(ok(admin.post("/department/list")).getList("data", JSONObject.class));
		for (int i = 0; i < nodes.size(); i++) {
			// The first match in breadth-first order wins, so a shallower department shadows a
			// deeper one with the same name.
			if (name.equals(nodes.get(i).getString("nodeName"))) {
				return nodes.get(i);
			}
			JSONArray children = nodes.get(i).getJSONArray("children");
			if (children != null) {
				nodes.addAll(children.toList(JSONObject.class));
			}
		}
		// Reached when no node at any depth has the name.
		return null;
	}

	/**
	 * Runs the whole daily job once with the lease free and once with it taken, checking the
	 * backup, the roll-up and the org sync.
	 */
	@Test
	void dailyWorkBacksUpAndRollsUpOncePer12Hours() throws Exception {
		WikiClient admin = client().loginAdmin();
		// A fresh temp directory means backups() sees only this run's zips.
		Path store = Files.createTempDirectory("ops-store");
		JSONObject before = configure(admin, "disk", store, 1);
		try {
			long space = newSpace(admin, unique("daily"));
			String pageName = unique("backed-up");
			long page = newPage(admin, space, pageName);
			// One visit gives visit_count 1 in today's counter row for the space.
			ok(admin.post("/doc-wiki/page/detail", "id", page));
			// Moving the counters to yesterday puts them in the day the roll-up covers. The
			// yesterday total asserted below comes from this single visit.
			bean(JdbcTemplate.class).update("update wiki_statistics_action_flow set dt = ? where space_id = ?", day(-1), space);
			// an org sync saved as daily (from the Feishu stand-in); a department it made is removed since
			ok(admin.post("/department/syncExternal", "syncSource", "feishu", "appKey", FeishuStub.APP_ID, "appSecret", "fs-secret",
					"initialPassword", "Init@Passw0rd", "dailySync", 1));
			// The sync must finish before the delete, or the department may not exist yet.
			awaitOrgSync(admin);
			ok(admin.post("/department/delete", "id", department(admin, "FS Operations").getLongValue("nodeId")));
			// the last run was 13 hours ago: the lease is free
			bean(SystemConfigService.class).isConfigSet(SystemConfigKey.DAY_WORKER_SCHEDULER);
			// Backdating the lease row's modified time by 13 hours, past the 12-hour window, lets
			// runDailyWork take the lease.
			bean(JdbcTemplate.class).update("update system_config set modified = ? where config_key = ?",
					DateTime.now().offset(DateField.HOUR, -13).toJdkDate(), SystemConfigKey.DAY_WORKER_SCHEDULER.getKey());

			bean(DailyWorkerScheduledTask.class).runDailyWork();

			List<Path> zips = backups(store);
			assertEquals(1, zips.size(), zips.toString());
			// Unzipped into its own temp folder; ZipUtil returns that folder, which holds the DDL
			// and the per-table SQL files.
			File unzipped = ZipUtil.unzip(zips.get(0).toFile(), Files.createTempDirectory("ops-unzip").toFile());
			String ddl = Files.readString(unzipped.toPath().resolve("createTableDdl.sql"), StandardCharsets.UTF_8);
			assertTrue(ddl.contains("CREATE TABLE `wiki_page`"), ddl);
			assertTrue(ddl.contains("CREATE TABLE `wiki_statistics_action_flow`"), "tables without data keep their DDL");
			// The page name quoted as a SQL string literal shows the new page's row is in the
			// wiki_page dump.
			assertTrue(Files.readString(unzipped.toPath().resolve("wiki_page.sql")).contains("'" + pageName + "'"));
			assertFalse(Files.exists(unzipped.toPath().resolve("user_login_log.sql")), "login logs aren't backed up");
			JSONObject total = ok(admin.post("/doc-wiki/statistics-total/yesterday", "spaceId", space)).getJSONObject("data");
			// 1 matches the single detail call that was moved to yesterday.
			assertEquals(1, total.getIntValue("visitCount"));
			// The daily work starts the org sync asynchronously, so wait again before looking for
			// the department.
			awaitOrgSync(admin);
			assertNotNull(department(admin, "FS Operations"), "the daily org sync made it again");

			// another node (or run) within 12 hours finds the lease taken and does nothing
			bean(DailyWorkerScheduledTask.class).runDailyWork();
			// Still one zip: the lease taken by the first run blocks the second.
			assertEquals(1, backups(store).size());
		} finally {
			restore(admin, before);
		}
	}

	/**
	 * Checks the backup's two guards: a storage type must be set, and enableAutoBackup must not be
	 * 0.
	 */
	@Test
	void backupNeedsAStorageAndIsSkippedWhenTurnedOff() throws Exception {
		WikiClient admin = client().loginAdmin();
		Path store = Files.createTempDirectory("ops-store");
		// With an empty storage type the backup writes nothing.
		JSONObject before = configure(admin, "", store, 1);
		try {
			bean(DatabaseBackupTask.class).backupKeyTables();
			assertTrue(backups(store).isEmpty(), "no storage type set");
			configure(admin, "disk", store, 0);
			bean(DatabaseBackupTask.class).backupKeyTables();
			assertTrue(backups(store).isEmpty(), "auto backup turned off");
			// null, unlike 0, counts as switched on, so this is the only call that writes a zip.
			configure(admin, "disk", store, null);
			bean(DatabaseBackupTask.class).backupKeyTables();
			assertEquals(1, backups(store).size(), "on unless turned off");
		} finally {
			restore(admin, before);
		}
	}

	/**
	 * Calls the licence sync with no licence stored and checks that it neither installs one nor
	 * locks the admin out.
	 */
	@Test
	void licenceRefreshKeepsTheStoredLicence() throws Exception {
		WikiClient admin = client().loginAdmin();
		assertNull(ok(admin.post("/system/config/systemAuthInfo")).get("data"));
		bean(AuthSyncScheduledTask.class).syncSystemAuth();
		// still unlicensed, and the admin still signs in
		assertNull(ok(admin.post("/system/config/systemAuthInfo")).get("data"));
		// A fresh login succeeding shows that sign-in still works after the sync.
		client().loginAdmin();
	}
}
