/*
 * Exercises page download and multi-download, whole-space export to a zip and import into another
 * space, and PlantUML rendering, using the admin client and helpers from FilesTestSupport. Each
 * test makes its own spaces, so page names and file counts are not shared between tests. Downloads
 * are read as raw bytes through send, and their file name is read from Content-Disposition. Error
 * cases return JSON bodies whose errMsg must equal an ErrorMessage text.
 */
package com.telrevel.doc.files;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONObject;
import com.telrevel.doc.WikiClient;
import com.telrevel.doc.enums.ErrorMessage;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.net.URLDecoder;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;

/**
 * Pages downloaded one by one or together, a space exported to a zip and imported into another
 * space, and PlantUML sources drawn as PNG.
 */
class ExportTest extends FilesTestSupport {
	static final String PAGE = "/doc-wiki/page/";

	/**
	 * Returns the raw response, since successful downloads are files and not JSON; callers parse
	 * the body only when an error is expected.
	 */
	static HttpResponse<byte[]> send(String path, Object... form) throws Exception {
		return admin.send("POST", path, WikiClient.params(form));
	}

	/**
	 * Takes everything after "filename=" (9 characters) and URL-decodes it; for example,
	 * "inline;filename=report.txt" gives "report.txt". If the header is absent, the empty string
	 * makes substring throw, which fails the test.
	 */
	static String fileName(HttpResponse<byte[]> response) {
		String disposition = response.headers().firstValue("Content-Disposition").orElse("");
		return URLDecoder.decode(disposition.substring(disposition.indexOf("filename=") + 9), StandardCharsets.UTF_8);
	}

	@Test
	void pagesDownloadAsTheirFilesAndSheetsAsXlsx() throws Exception {
		long space = newSpace("download");
		// In these tests, editor type 1 goes with HTML content and type 2 with markdown.
		long rich = newPage(space, 0, "rich", 1, "<h1>Title</h1><p>some <strong>bold</strong></p>");
		long markdown = newPage(space, 0, "notes", 2, "# Notes\n\n- one");
		HttpResponse<byte[]> html = send(PAGE + "download", "pageId", rich);
		assertEquals("rich.html", fileName(html));
		// With no downloadType, a rich page is returned as its stored HTML, unchanged.
		assertEquals("<h1>Title</h1><p>some <strong>bold</strong></p>", utf8(html.body()));
		// Asking for md converts the HTML, turning the h1 into "# " and strong into "**".
		assertEquals("# Title\n\nsome **bold**", utf8(send(PAGE + "download", "pageId", rich, "downloadType", "md").body()));
		// The reverse conversion renders markdown to HTML, with newlines between the list tags.
		assertEquals("<h1>Notes</h1>\n<ul>\n<li>one</li>\n</ul>\n", utf8(send(PAGE + "download", "pageId", markdown, "downloadType", "html").body()));

		// Editor type 9 makes an uploaded xlsx into a sheet page, and downloading that page gives
		// the workbook back.
		long sheet = ok(upload(PAGE + "updateByUpload", "stock.xlsx", xlsx(new String[][] {{"name", "qty"}, {"apple", "3"}}),
				"spaceId", space, "parentId", 0, "editorType", 9)).getJSONObject("data").getLongValue("id");
		HttpResponse<byte[]> xlsx = send(PAGE + "download", "pageId", sheet);
		assertEquals("stock.xlsx", fileName(xlsx));
		try (XSSFWorkbook workbook = new XSSFWorkbook(new ByteArrayInputStream(xlsx.body()))) {
			// The returned workbook names its first sheet "Data"; row 1 is the first row after the
			// header row.
			assertEquals("Data", workbook.getSheetAt(0).getSheetName());
			assertEquals("apple", workbook.getSheetAt(0).getRow(1).getCell(0).getStringCellValue());
		}

		// pageIds is one comma-separated string, and mdType html makes each page an .html entry
		// named after its page.
		HttpResponse<byte[]> zip = send(PAGE + "multiDownload", "spaceId", space, "pageIds", rich + "," + markdown, "mdType", "html");
		Map<String, byte[]> entries = unzip(zip.body());
		assertEquals(Set.of("rich.html", "notes.html"), entries.keySet());
		assertEquals("<h1>Notes</h1>\n<ul>\n<li>one</li>\n</ul>\n", utf8(entries.get("notes.html")));
		// A merge with fileType md joins the pages' markdown into one file, each page followed by
		// a blank line.
		HttpResponse<byte[]> merged = send(PAGE + "multiDownload", "spaceId", space, "pageIds", rich + "," + markdown,
				"downloadType", "merge", "fileType", "md");
		assertTrue(fileName(merged).endsWith(".md"));
		assertEquals("# Title\n\nsome **bold**\n\n# Notes\n\n- one\n\n", utf8(merged.body()));
		// The id -1 matches no page, so the download returns an error JSON body instead of a file.
		assertEquals(ErrorMessage.DOCUMENT_NOT_FOUND_OR_DELETED.getMessage(),
				JSON.parseObject(send(PAGE + "download", "pageId", -1).body()).getString("errMsg"));
	}

	@Test
	void spaceExportedToZipComesBackInAnotherSpaceWithItsPagesAndFiles() throws Exception {
		long space = newSpace("export");
		// The inner newPage call creates the folder page, whose id becomes the parent of "with
		// image", so the export carries a two-level tree.
		long rich = newPage(space, newPage(space, 0, "folder", 1, "<p>folder</p>"), "with image", 1, "<p>x</p>");
		byte[] picture = png("EXPORT", Color.WHITE);
		// The uploaded image's URL is then referenced by both the rich page and the markdown page.
		JSONObject image = upload(PAGE + "file/richEditor/upload", "shot.png", picture, "pageId", rich).getJSONObject("data");
		String imageUrl = image.getString("url");
		ok(post(PAGE + "update", "id", rich, "content", "<p>see <img src=\"" + imageUrl + "\" /></p>", "preview", "see"));
		newPage(space, 0, "markdown", 2, "# MD\n\n![shot](" + imageUrl + ")");

		HttpResponse<byte[]> export = send(PAGE + "exportSpaceDoc", "spaceId", space);
		assertEquals("application/zip", export.headers().firstValue("Content-Type").orElse(""));
		Map<String, byte[]> entries = unzip(export.body());
		// The image's uuid is the last path segment of its URL.
		String uuid = imageUrl.substring(imageUrl.lastIndexOf('/') + 1);
		// Only the data script and one file entry are exported, although two pages reference the
		// image.
		assertEquals(Set.of("libs/data.js", "files/" + uuid), entries.keySet());
		assertArrayEquals(picture, entries.get("files/" + uuid));
		assertTrue(utf8(entries.get("libs/data.js")).startsWith("var data = {"));

		long copy = newSpace("imported");
		ok(upload(PAGE + "importSpaceDoc", "export.zip", export.body(), "spaceId", copy));
		Map<String, JSONObject> pages = tree(copy);
		assertEquals(Set.of("folder", "with image", "markdown"), pages.keySet());
		// The import keeps the hierarchy: "with image" hangs under the imported folder's new id.
		assertEquals(pages.get("folder").getLongValue("id"), pages.get("with image").getLongValue("parentId"));
		String content = detail(pages.get("with image").getLongValue("id")).getString("content");
		// The image link must keep its place in the HTML while pointing at a new file path in the
		// copy.
		Matcher img = Pattern.compile("<p>see <img src=\"(doc-wiki/file/[^\"]+)\" /></p>").matcher(content);
		assertTrue(img.matches(), content);
		// The new URL differs from the old one but serves the same bytes, so the file was copied
		// rather than linked.
		assertNotEquals(imageUrl, img.group(1));
		assertArrayEquals(picture, get(img.group(1)).body());
		String markdown = detail(pages.get("markdown").getLongValue("id")).getString("content");
		assertTrue(markdown.matches("# MD\n\n!\\[shot\\]\\(doc-wiki/file/[^)]+\\)") && !markdown.contains(imageUrl), markdown);
		assertEquals(2, ok(post(PAGE + "file/manage/list", "spaceId", copy, "pageNum", 1, "pageSize", 20)).getJSONArray("data").size());
		// the exporting space keeps its own content
		assertTrue(detail(rich).getString("content").contains(imageUrl));
	}

	@Test
	void exportAndImportRefuseWhatTheyCannotUse() throws Exception {
		long empty = newSpace("empty");
		// Exporting a space with no pages gives an error and no zip.
		assertEquals(ErrorMessage.NO_DOCS_IN_SPACE.getMessage(), JSON.parseObject(send(PAGE + "exportSpaceDoc", "spaceId", empty).body()).getString("errMsg"));
		// An archive whose name does not end in .zip is refused.
		assertEquals(ErrorMessage.ONLY_SUPPORT_ZIP_FROM_SYSTEM.getMessage(),
				upload(PAGE + "importSpaceDoc", "export.rar", utf8("x"), "spaceId", empty).getString("errMsg"));
		// A zip without the exported data script is refused with DATA_FILE_NOT_FOUND.
		assertEquals(ErrorMessage.DATA_FILE_NOT_FOUND.getMessage(),
				upload(PAGE + "importSpaceDoc", "export.zip", zip(Map.of("readme.md", utf8("x"))), "spaceId", empty).getString("errMsg"));
	}

	@Test
	void plantUmlSourceIsDrawnAsPng() throws Exception {
		// The encode endpoint returns the encoded diagram in data, and that string becomes the
		// last path segment of the PNG URL.
		String encoded = ok(post("/doc-wiki/open-api/plantuml/encode", "source", "@startuml\nAlice -> Bob: hello\n@enduml")).getString("data");
		HttpResponse<byte[]> png = get("doc-wiki/open-api/plantuml/png/" + encoded);
		assertEquals(200, png.statusCode());
		BufferedImage diagram = image(png.body());
		// Both sides over 50 pixels shows that an actual diagram was drawn.
		assertTrue(diagram.getWidth() > 50 && diagram.getHeight() > 50, diagram.getWidth() + "x" + diagram.getHeight());
	}
}
