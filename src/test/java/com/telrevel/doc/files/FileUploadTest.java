/*
 * Covers the file upload endpoints and how stored files are served, counted, processed and
 * deleted. @BeforeAll makes one space and one page that most tests attach files to; tests that
 * count files create their own space. Uploads go through FilesTestSupport helpers and are read
 * back with get on the URL each upload returned, comparing the bytes. Two tests change global
 * settings through setConfig and undo the change in finally blocks, which run even when an
 * assertion fails.
 */
package com.telrevel.doc.files;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cn.hutool.core.io.FileUtil;

import com.alibaba.fastjson2.JSONArray;
import com.alibaba.fastjson2.JSONObject;
import com.telrevel.doc.enums.ErrorMessage;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Random;
import java.util.stream.IntStream;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * Files uploaded through /doc-wiki/page/file/* land in the store, are served back by
 * /doc-wiki/common/file and /doc-wiki/file/{path}, and are deleted and managed per space.
 */
class FileUploadTest extends FilesTestSupport {
	static final String FILE = "/doc-wiki/page/file/";
	static long space;
	static long page;

	@BeforeAll
	static void setUp() throws Exception {
		space = newSpace("files");
		page = newPage(space, 0, "with files", 1, "<p>files</p>");
	}

	/**
	 * Compares String.valueOf(value) with the item's field read as a string, so a numeric value
	 * such as 7 matches "7". It returns the first match, or null when none matches.
	 */
	static JSONObject find(JSONArray list, String key, Object value) {
		return list.stream().map(JSONObject.class::cast).filter(item -> Objects.equals(String.valueOf(value), item.getString(key))).findFirst().orElse(null);
	}

	@Test
	void attachmentIsServedOnEveryPathAndCountsDownloads() throws Exception {
		// Non-ASCII text checks that the bytes come back exactly as uploaded.
		byte[] bytes = utf8("attached 附件");
		JSONObject file = ok(upload(FILE + "upload", "report.txt", bytes, "pageId", page)).getJSONObject("data");
		String uuid = file.getString("uuid");
		assertEquals("doc-wiki/file/" + uuid, file.getString("fileUrl"));
		// The stored path is pageFiles/<space id>/<page id>/<uuid> under the upload directory.
		assertTrue(Files.exists(UPLOAD_DIR.resolve("pageFiles/" + space + "/" + page + "/" + uuid)));
		// The same bytes, and an inline disposition with the original name, must come back from
		// all three URL forms.
		for (String url : new String[] {file.getString("fileUrl"), "doc-wiki/common/file?uuid=" + uuid, "telrevel-doc-wiki/common/file?uuid=" + uuid}) {
			assertArrayEquals(bytes, get(url).body());
			assertEquals("inline;filename=report.txt", get(url).headers().firstValue("Content-Disposition").orElse(null));
		}
		assertEquals(404, get("doc-wiki/file/no-such-file.txt").statusCode());
		// Each addFileVisit call adds one download. The count ends at exactly 2 after six gets as
		// well, so serving a file does not count.
		ok(post("/doc-wiki/open-api/addFileVisit", "uuid", uuid));
		ok(post("/doc-wiki/open-api/addFileVisit", "uuid", uuid));
		assertEquals(2, find(ok(post("/doc-wiki/page/files", "pageId", page)).getJSONArray("data"), "uuid", uuid).getIntValue("downloadNum"));
		// Without a pageId, the upload is refused.
		assertEquals(ErrorMessage.DOCUMENT_FOR_ATTACHMENT_NOT_SPECIFIED.getMessage(), upload(FILE + "upload", "x.txt", bytes).getString("errMsg"));
	}

	@Test
	void everyUploadEndpointStoresItsFile() throws Exception {
		byte[] dark = png("DARK", Color.BLACK);
		JSONObject cover = ok(upload(FILE + "spaceFiles/upload", "cover.png", dark, "spaceId", space)).getJSONObject("data");
		// A black cover image gives coverColorType 1.
		assertEquals(1, cover.getIntValue("coverColorType"));
		assertArrayEquals(dark, get(cover.getString("fileUrl")).body());

		// The integration is created with its name and uuid both set to one unique code, then
		// found by that uuid in the list to get its id.
		String code = "col" + System.nanoTime();
		ok(post("/doc-wiki/wiki-integrate/update", "integrateName", code, "uuid", code));
		JSONObject integrate = find(ok(post("/doc-wiki/wiki-integrate/list", "pageNum", 1, "pageSize", 100)).getJSONArray("data"), "uuid", code);
		byte[] bytes = utf8("asset");
		String url = ok(upload(FILE + "integrate/upload", "a.txt", bytes, "integrateId", integrate.getLongValue("id"))).getJSONObject("data").getString("url");
		assertArrayEquals(bytes, get(url).body());
		// the editor-style endpoints answer {errno, data: {url, name}, message}
		for (String path : new String[] {"richEditor", "aiApp", "attachMenu", "system"}) {
			JSONObject result = upload(FILE + path + "/upload", "logo.txt", bytes, "pageId", page, "dataId", 7);
			// errno 0 marks success; the message supplier is built only if the assertion fails.
			assertEquals(0, result.getIntValue("errno"), () -> path + ": " + result);
			assertEquals("logo.txt", result.getJSONObject("data").getString("name"));
			assertArrayEquals(bytes, get(result.getJSONObject("data").getString("url")).body());
		}
	}

	/**
	 * Returns the bytes served back from the returned URL, so callers see the stored file after
	 * any processing.
	 */
	static byte[] richEditorUpload(String name, byte[] bytes) throws Exception {
		JSONObject result = upload(FILE + "richEditor/upload", name, bytes, "pageId", page);
		return get(result.getJSONObject("data").getString("url")).body();
	}

	@Test
	void richEditorImagesAreCompressedAndWatermarkedWhenTheSettingsAskForIt() throws Exception {
		// Seeded random pixels give a reproducible 300x200 image that compresses poorly, so
		// recompression shows up clearly in the size.
		BufferedImage noise = new BufferedImage(300, 200, BufferedImage.TYPE_INT_RGB);
		noise.setRGB(0, 0, 300, 200, new Random(7).ints(300 * 200).toArray(), 0, 300);
		byte[] jpg = imageBytes(noise, "jpg");
		try {
			// With the default settings, the rich editor stores the bytes unchanged.
			assertArrayEquals(jpg, richEditorUpload("photo.jpg", jpg));
			setConfig("wikiStorage", Map.of("imageCompressEnable", true, "imageCompressQuality", 10));
			byte[] compressed = richEditorUpload("photo.jpg", jpg);
			// At quality 10 the file must shrink below half its size while keeping its 300-pixel
			// width.
			assertTrue(compressed.length < jpg.length / 2 && image(compressed).getWidth() == 300, compressed.length + " of " + jpg.length);

			// Compression is switched off here, so the watermark is the only change to the pixels.
			Map<String, Object> watermark = new HashMap<>(Map.of("imageCompressEnable", false, "imageWatermarkEnable", true, "imageWatermarkType", "full",
					"imageWatermarkText", "CONFIDENTIAL 机密", "imageWatermarkTextSize", 20, "imageWatermarkAlpha", 60, "imageWatermarkRotate", 30));
			watermark.putAll(Map.of("imageWatermarkInterval", 60, "imageWatermarkLogoHeight", 20));
			setConfig("wikiStorage", watermark);
			// getRGB below reads a 360x100 region and would throw if the image were smaller than
			// that.
			BufferedImage marked = image(richEditorUpload("blank.png", png("", Color.WHITE)));
			// rgb & 0xFF is the blue channel, which is 255 on white; more than 100 pixels below
			// 200 means the watermark was drawn.
			long darkPixels = IntStream.of(marked.getRGB(0, 0, 360, 100, null, 0, 360)).filter(rgb -> (rgb & 0xFF) < 200).count();
			assertTrue(darkPixels > 100, "watermark pixels: " + darkPixels);
			// only jpg/jpeg/png go through it
			assertArrayEquals(utf8("text"), richEditorUpload("note.txt", utf8("text")));
		} finally {
			// Runs even when an assertion fails, putting the storage settings back.
			useDiskStorage();
		}
	}

	@Test
	void spaceBackgroundsAreUploadedListedAndDeleted() throws Exception {
		String tag = "bg" + System.nanoTime();
		String path = FILE + "spaceBackgroundFiles/upload";
		// configType 1 takes an image file; its URL comes back as background.
		JSONObject image = ok(upload(path, "bg.png", png("BG", Color.BLACK), "configType", 1, "tagName", tag + "i")).getJSONObject("data");
		assertEquals(1, image.getIntValue("colorType"));
		assertEquals(200, get(image.getString("background")).statusCode());
		// A single colour needs no file, so the name and bytes are null; it gets colorType 1,
		// while the comma-separated pair in configType 3 gets colorType 2.
		JSONObject colour = ok(upload(path, null, null, "configType", 2, "tagName", tag + "c", "background", "#102030")).getJSONObject("data");
		assertEquals(1, colour.getIntValue("colorType"));
		assertEquals(2, ok(upload(path, null, null, "configType", 3, "tagName", tag + "g", "background", "#ffffff,#eeeeee")).getJSONObject("data").getIntValue("colorType"));
		assertEquals("#102030", find(ok(post("/doc-wiki/space-background/list")).getJSONArray("data"), "tagName", tag + "c").getString("background"));
		ok(post("/doc-wiki/space-background/delete", "id", colour.getLongValue("id")));
		// After the delete, the colour entry is gone from the list.
		assertEquals(null, find(ok(post("/doc-wiki/space-background/list")).getJSONArray("data"), "tagName", tag + "c"));
	}

	/**
	 * Takes exactly one filter as a name and value pair; with fewer than two arguments, filter[1]
	 * throws ArrayIndexOutOfBoundsException.
	 */
	static JSONArray manageList(long spaceId, Object... filter) throws Exception {
		return ok(post(FILE + "manage/list", "spaceId", spaceId, "pageNum", 1, "pageSize", 50, filter[0], filter[1])).getJSONArray("data");
	}

	@Test
	void deletedAttachmentsAreListedForManagersAndRemovedFromTheStore() throws Exception {
		long managed = newSpace("managed");
		long managedPage = newPage(managed, 0, "page", 1, "<p>x</p>");
		JSONObject keep = ok(upload(FILE + "upload", "keep.txt", utf8("keep"), "pageId", managedPage)).getJSONObject("data");
		JSONObject drop = ok(upload(FILE + "upload", "drop.txt", utf8("drop"), "pageId", managedPage)).getJSONObject("data");
		// A delete without an id is refused.
		assertEquals(ErrorMessage.ATTACHMENT_TO_DELETE_REQUIRED.getMessage(), post(FILE + "delete").getString("errMsg"));
		// This delete only hides the file from the page list; the manage list and the store still
		// have it.
		ok(post(FILE + "delete", "id", drop.getLongValue("id")));
		JSONArray pageFiles = ok(post("/doc-wiki/page/files", "pageId", managedPage)).getJSONArray("data");
		assertEquals(1, pageFiles.size());
		assertEquals("keep.txt", pageFiles.getJSONObject(0).getString("fileName"));

		// An empty fileName filter lists every file in the space, including the deleted one.
		assertEquals(2, manageList(managed, "fileName", "").size());
		// fileDelFlag 1 narrows the list to deleted files.
		assertEquals("drop.txt", manageList(managed, "fileDelFlag", 1).getJSONObject(0).getString("fileName"));
		// soft-deleted, the file is still stored; hard-deleted, it leaves the store and the list
		assertEquals(200, get(drop.getString("fileUrl")).statusCode());
		// The manage delete returns an empty string in data, and afterwards the file is no longer
		// served (404).
		assertEquals("", ok(post(FILE + "manage/delete", "spaceId", managed, "ids", drop.getLongValue("id"))).getString("data"));
		assertEquals(404, get(drop.getString("fileUrl")).statusCode());
		assertEquals(1, manageList(managed, "fileName", "").size());
		// The file that was kept is still served.
		assertEquals(200, get(keep.getString("fileUrl")).statusCode());
	}

	@Test
	void ocrLibraryZipIsCheckedAndThenReadsImagesImportedAsPages() throws Exception {
		// Finds the system tesseract data folder by the chi_sim file; get(0) throws if no such
		// file exists.
		File tessdata = FileUtil.loopFiles(new File("/usr/share/tesseract-ocr"), f -> f.getName().equals("chi_sim.traineddata")).get(0).getParentFile();
		Map<String, byte[]> files = new LinkedHashMap<>();
		for (String name : new String[] {"chi_sim", "chi_sim_vert", "osd"}) {
			files.put(name + ".traineddata", Files.readAllBytes(tessdata.toPath().resolve(name + ".traineddata")));
		}
		byte[] zip = zip(files);
		String path = FILE + "ocrLib/upload";
		// A name that does not end in .zip is refused even though the contents are valid.
		assertEquals(ErrorMessage.UPLOAD_ZIP_FILE_REQUIRED.getMessage(), upload(path, "tessdata.tar", zip).getString("errMsg"));
		// data holds the folder the library was unpacked into.
		Path libPath = Path.of(ok(upload(path, "tessdata.zip", zip)).getString("data"));
		assertTrue(Files.exists(libPath.resolve("chi_sim_vert.traineddata")));
		// After the partial zip is refused, the full zip is uploaded again, and the OCR setting
		// below uses libPath; so that later upload has to refill the same folder.
		FileUtil.del(libPath);
		byte[] partial = zip(Map.of("chi_sim.traineddata", files.get("chi_sim.traineddata")));
		// A zip with chi_sim alone, without chi_sim_vert and osd, is refused as invalid.
		assertEquals(ErrorMessage.UPLOAD_FILE_INVALID.getMessage(), upload(path, "tessdata.zip", partial).getString("errMsg"));
		ok(upload(path, "tessdata.zip", zip));

		JdbcTemplate jdbc = bean(JdbcTemplate.class);
		String sql = "select preview from wiki_page_content where page_id = ?";
		byte[] picture = png("HELLO OCR", Color.WHITE);
		long ocrSpace = newSpace("ocr");
		try {
			// OCR off: an image page gets no text
			long plain = ok(upload("/doc-wiki/page/updateByUpload", "plain.png", picture, "spaceId", ocrSpace, "editorType", 5)).getJSONObject("data").getLongValue("id");
			// Objects.toString turns a null preview into "", so no text and null both pass.
			assertEquals("", Objects.toString(jdbc.queryForObject(sql, String.class, plain), ""));
			// Turning OCR on with the unpacked library path makes the next image page get
			// recognised text.
			setConfig("wikiSetting", Map.of("enableOcr", true, "ocrLibPath", libPath.toString()));
			long scanned = ok(upload("/doc-wiki/page/updateByUpload", "scan.png", picture, "spaceId", ocrSpace, "editorType", 5)).getJSONObject("data").getLongValue("id");
			String preview = "";
			// Polls every 500 ms up to 360 times, about 180 s, because the text appears in the
			// preview later.
			for (int i = 0; i < 360 && preview.isEmpty(); i++) {
				Thread.sleep(500);
				preview = Objects.toString(jdbc.queryForObject(sql, String.class, scanned), "");
			}
			// Spaces are stripped so the check passes however the recognised words were spaced.
			assertTrue(preview.replace(" ", "").contains("HELLOOCR"), "OCR text: " + preview);
		} finally {
			// OCR is switched off again even if an assertion above failed.
			setConfig("wikiSetting", Map.of("enableOcr", false));
		}
	}
}
