package com.telrevel.stubs;

import com.alibaba.fastjson2.JSONObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.HexFormat;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Stand-in for the vendor's update server upgrade.example (not the real service), which the wiki's
 * online upgrade asks for the newest release and downloads it from. The releases are the zips in
 * the folder stubs/upgrade (-Dstubs.upgrade.dir), each holding one folder "&lt;source&gt;-&lt;version&gt;/"
 * with the new jar in it.
 * <ul>
 * <li>POST /open-api/system/checkUpgrade ({source}): describes the newest zip of that source, all
 * read from the zip: lastVersion from its folder name, upgradeDate the newest entry time,
 * upgradeDesc the zip comment, fileSha256 of the zip's bytes and downloadUrl to fetch it. With no
 * zip of that source the answer is ok without data.</li>
 * <li>GET /download/&lt;file&gt;: the bytes of that zip.</li>
 * </ul>
 */
public class UpgradeStub {
	private static final String HOST = "upgrade.example";
	private static final String DOWNLOAD = "/download/";

	public static void register(StubServer server) {
		server.route(HOST, "/open-api/system/checkUpgrade", UpgradeStub::checkUpgrade);
		server.route(HOST, DOWNLOAD, UpgradeStub::download);
	}

	static File folder() {
		return new File(System.getProperty("stubs.upgrade.dir", System.getProperty("stubs.dir", "stubs") + "/upgrade"));
	}

	private static void checkUpgrade(HttpExchange exchange) throws IOException {
		String source = StubForms.decode(StubServer.body(exchange)).get("source");
		if (StubForms.isBlank(source)) {
			StubServer.json(exchange, result(400, "source is required", null));
			return;
		}
		JSONObject newest = null;
		File[] zips = folder().listFiles((dir, name) -> name.endsWith(".zip"));
		for (File zip : zips == null ? new File[0] : zips) {
			JSONObject release = describe(zip, source);
			if (release != null && (newest == null || release.getString("upgradeDate").compareTo(newest.getString("upgradeDate")) > 0)) {
				newest = release;
			}
		}
		StubServer.json(exchange, result(200, null, newest));
	}

	/**
	 * The release a zip holds, or null when it is no release of that source.
	 */
	private static JSONObject describe(File zip, String source) throws IOException {
		String version = null;
		long newestEntry = 0;
		String comment;
		try (ZipFile zipFile = new ZipFile(zip)) {
			for (Enumeration<? extends ZipEntry> entries = zipFile.entries(); entries.hasMoreElements(); ) {
				ZipEntry entry = entries.nextElement();
				String folder = entry.getName().split("/")[0];
				if (version == null && entry.getName().contains("/") && folder.startsWith(source + "-")) {
					version = folder.substring(source.length() + 1);
				}
				newestEntry = Math.max(newestEntry, entry.getTime());
			}
			comment = zipFile.getComment();
		}
		if (version == null) {
			return null;
		}
		JSONObject release = new JSONObject();
		release.put("lastVersion", version);
		release.put("upgradeDate", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(newestEntry)));
		release.put("upgradeDesc", comment);
		release.put("fileSha256", sha256(Files.readAllBytes(zip.toPath())));
		release.put("downloadUrl", "https://" + HOST + DOWNLOAD + zip.getName());
		return release;
	}

	private static void download(HttpExchange exchange) throws IOException {
		String name = exchange.getRequestURI().getPath().substring(DOWNLOAD.length());
		File zip = new File(folder(), name);
		if (name.contains("/") || !name.endsWith(".zip") || !zip.isFile()) {
			StubServer.send(exchange, 404, "{\"error\":\"no such release\"}");
			return;
		}
		byte[] bytes = Files.readAllBytes(zip.toPath());
		exchange.getResponseHeaders().set("Content-Type", "application/zip");
		exchange.sendResponseHeaders(200, bytes.length);
		exchange.getResponseBody().write(bytes);
	}

	private static String sha256(byte[] bytes) {
		try {
			return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(bytes));
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	private static JSONObject result(int errCode, String errMsg, Object data) {
		JSONObject result = new JSONObject();
		result.put("errCode", errCode);
		result.put("errMsg", errMsg);
		result.put("data", data);
		return result;
	}
}
