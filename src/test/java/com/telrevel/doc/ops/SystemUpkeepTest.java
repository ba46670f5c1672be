package com.telrevel.doc.ops;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import cn.hutool.crypto.SecureUtil;
import com.alibaba.fastjson2.JSONObject;
import com.telrevel.doc.WikiClient;
import com.telrevel.doc.enums.ErrorMessage;

import java.io.FileOutputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;

/**
 * System upkeep under /system/info: the server's log and the online upgrade against the update
 * server's stand-in. The tests run the server from compiled classes, not from a jar, and the code
 * itself decides what that means: no log file to read and nothing to upgrade in place.
 */
class SystemUpkeepTest extends OpsSupport {
	private static final Path RELEASE = Path.of("stubs/upgrade/aibp-doc-2.5.7.zip");

	@Test
	void logsAreReadOnlyBesideAJar() throws Exception {
		WikiClient admin = client().loginAdmin();
		JSONObject logs = ok(admin.post("/system/info/logs", "lineNum", 20));
		assertNull(logs.get("data"), "not running from a jar: no logs/output.log beside it");
		// upkeep needs SYSTEM_MANAGE
		assertEquals(ErrorMessage.LOGIN_REQUIRED.getMessage(), client().post("/system/info/logs").getString("errMsg"));
		assertEquals(ErrorMessage.LOGIN_REQUIRED.getMessage(), client().post("/system/info/checkUpgrade").getString("errMsg"));
	}

	@Test
	void newerReleaseIsOfferedButNotInstalledOutsideAJar() throws Exception {
		WikiClient admin = client().loginAdmin();
		JSONObject offer = ok(admin.post("/system/info/checkUpgrade")).getJSONObject("data");
		assertEquals("2.5.7", offer.getString("lastVersion"));
		assertEquals(SecureUtil.sha256(RELEASE.toFile()), offer.getString("fileSha256"));
		assertFalse(offer.getBooleanValue("upgradeExpired"), "unlicensed: no upgrade term to run out");
		assertEquals("2.5.7", ok(admin.post("/system/info/getUpgradeInfo")).getJSONObject("data").getString("lastVersion"));
		// the offered download is the release with that hash
		HttpResponse<byte[]> download = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(offer.getString("downloadUrl"))).build(),
				HttpResponse.BodyHandlers.ofByteArray());
		assertEquals(offer.getString("fileSha256"), SecureUtil.sha256().digestHex(download.body()));

		// with the in-memory cache the upgrade may start, but from compiled classes there is no jar to
		// replace: it ends before it begins and reports no status
		ok(admin.post("/system/info/startUpgrade"));
		Thread.sleep(1000);
		assertNull(ok(admin.post("/system/info/upgradeStatus")).get("data"));
	}

	@Test
	void installedVersionIsNotOffered() throws Exception {
		Path folder = Files.createTempDirectory("ops-releases");
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(folder.resolve("current.zip").toFile()))) {
			ZipEntry entry = new ZipEntry("aibp-doc-2.5.6/aibp-doc.jar");
			entry.setTime(java.sql.Timestamp.valueOf("2025-09-21 10:00:00").getTime());
			zip.putNextEntry(entry);
			zip.closeEntry();
		}
		System.setProperty("stubs.upgrade.dir", folder.toString());
		try {
			WikiClient admin = client().loginAdmin();
			assertNull(ok(admin.post("/system/info/checkUpgrade")).get("data"));
			assertNull(ok(admin.post("/system/info/getUpgradeInfo")).get("data"));
		} finally {
			System.clearProperty("stubs.upgrade.dir");
		}
	}
}
