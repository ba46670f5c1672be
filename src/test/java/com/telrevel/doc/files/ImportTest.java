/*
 * Imports files into pages through one upload endpoint and checks what the server made of them:
 * readable kinds become page content of the chosen editor type, other files attachment pages, and
 * zips page trees. Most tests share one space made before them; the zip test makes a space per
 * import so each tree is checked alone. Results are read back with detail or tree and, for stored
 * pictures and attachments, by fetching the file URL and comparing the bytes with those sent.
 */
package com.telrevel.doc.files;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONObject;
import com.telrevel.doc.enums.ErrorMessage;

import java.awt.Color;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Pages made from uploaded files (/doc-wiki/page/updateByUpload): each kind the import reads, zips
 * of md/html files or any files with their folders, attachment pages and their name clashes.
 */
class ImportTest extends FilesTestSupport {
	static final String IMPORT = "/doc-wiki/page/updateByUpload";
	/**
	 * Set once in setUp; every importFile call targets it with parentId 0.
	 */
	static long space;

	@BeforeAll
	static void setUp() throws Exception {
		// Runs after the superclass login, so the admin session already exists.
		space = newSpace("import");
	}

	static JSONObject importFile(int editorType, String fileName, byte[] bytes, Object... more) throws Exception {
		// Space, parent and editor type come first, then any extra name/value pairs such as
		// ("repeatAction", 2) or ("unzipType", "md").
		List<Object> fields = new ArrayList<>(List.of("spaceId", space, "parentId", 0, "editorType", editorType));
		fields.addAll(List.of(more));
		return upload(IMPORT, fileName, bytes, fields.toArray());
	}

	static String content(JSONObject imported) throws Exception {
		// Fails through ok if the import was refused, then fetches the new page to read its stored
		// content.
		return detail(ok(imported).getJSONObject("data").getLongValue("id")).getString("content");
	}

	@Test
	void eachTextKindBecomesAPage() throws Exception {
		// A .txt file keeps its text unchanged, newline included.
		assertEquals("plain text\nline two", content(importFile(1, "notes.txt", utf8("plain text\nline two"))));
		// markdown into a rich-text page becomes html, html into a markdown page markdown
		assertEquals("<h1>Title</h1>\n<p>some <strong>bold</strong> text</p>\n", content(importFile(1, "readme.md", utf8("# Title\n\nsome **bold** text\n"))));
		assertEquals("# Head\n\nhtml para", content(importFile(2, "web.html", utf8("<html><body><h1>Head</h1><p>html para</p></body></html>"))));
		// Only the start is checked: the PDF text arrives followed by a <br/>.
		assertTrue(content(importFile(1, "paper.pdf", pdf("pdf body text"))).startsWith("pdf body text<br/>"));
		String doc = content(importFile(1, "old.doc", doc("doc body text")));
		assertTrue(doc.contains("<span>doc body text</span>"), doc);
		// docx headings become h tags, its pictures page files the content points at
		byte[] picture = png("PIC", Color.WHITE);
		String docx = content(importFile(1, "new.docx", docx("Docx heading", "docx body text", picture)));
		assertTrue(docx.contains("<h1>Docx heading</h1>") && docx.contains("docx body text"), docx);
		Matcher image = Pattern.compile("<img[^>]+src=\"(doc-wiki/file/[^\"]+)\"").matcher(docx);
		assertTrue(image.find(), docx);
		// The picture is fetched by its relative src without a session and must match the sent PNG
		// exactly, which holds because compression is off.
		assertArrayEquals(picture, get(image.group(1)).body());
	}

	@Test
	void spreadsheetsBecomeSheetOrUniverPages() throws Exception {
		byte[] xlsx = xlsx(new String[][] {{"name", "qty"}, {"apple", "3"}});
		// Editor type 3 stores a JSON array of sheets whose rows and cells are keyed by index
		// strings, so row "1" column "0" is "apple", the first cell of the second row.
		JSONObject sheet = JSON.parseArray(content(importFile(3, "stock.xlsx", xlsx))).getJSONObject(0);
		assertEquals("Data", sheet.getString("name"));
		assertEquals("apple", sheet.getJSONObject("rows").getJSONObject("1").getJSONObject("cells").getJSONObject("0").getString("text"));
		// Editor type 9 stores one object whose sheets are keyed by id; sheetOrder gives the id of
		// the first sheet.
		JSONObject workbook = JSON.parseObject(content(importFile(9, "stock.xlsx", xlsx)));
		sheet = workbook.getJSONObject("sheets").getJSONObject(workbook.getJSONArray("sheetOrder").getString(0));
		assertEquals("Data", sheet.getString("name"));
		assertEquals("apple", sheet.getJSONObject("cellData").getJSONObject("1").getJSONObject("0").getString("v"));
		// For type 9 a file that is not a spreadsheet is refused, so the result is read without
		// ok.
		assertEquals(ErrorMessage.IMPORT_EXCEL_ONLY_FOR_SPREADSHEET.getMessage(), importFile(9, "a.txt", utf8("x")).getString("errMsg"));
	}

	@Test
	void emptyUnreadableOrUnknownFilesGetTheirMessages() throws Exception {
		// An empty file is refused as unreadable rather than making an empty page.
		assertEquals(ErrorMessage.UPLOAD_FILE_CONTENT_READ_FAILED.getMessage(), importFile(1, "empty.txt", new byte[0]).getString("errMsg"));
		assertEquals(ErrorMessage.PDF_FILE_READ_FAILED.getMessage(), importFile(1, "broken.pdf", utf8("not a pdf")).getString("errMsg"));
		// Only the list of accepted extensions within the message is matched.
		assertTrue(importFile(1, "tool.exe", utf8("x")).getString("errMsg").contains("txt、md、html、doc、docx、pdf、xlsx"));
		// An unzipType given with a file that is not a zip is refused.
		assertEquals(ErrorMessage.UPLOAD_ZIP_ONLY_FOR_COMPRESSED_DOCS.getMessage(), importFile(2, "a.md", utf8("x"), "unzipType", "md").getString("errMsg"));
	}

	@Test
	void anyOtherFileIsKeptAsAnAttachmentPageAndNameClashesRenameOrOverwrite() throws Exception {
		// Type 5 keeps the file itself; the page content is JSON whose url serves the bytes.
		JSONObject page = ok(importFile(5, "data.csv", utf8("first"))).getJSONObject("data");
		assertEquals("data.csv", page.getString("name"));
		assertEquals("csv", page.getString("fileExtension"));
		assertArrayEquals(utf8("first"), get(JSON.parseObject(detail(page.getLongValue("id")).getString("content")).getString("url")).body());
		// repeatAction 2 on a clashing name adds "(1)" before the extension.
		assertEquals("data(1).csv", ok(importFile(5, "data.csv", utf8("second"), "repeatAction", 2)).getJSONObject("data").getString("name"));
		// repeatAction 4 reuses the existing page id and replaces the served bytes.
		JSONObject overwritten = ok(importFile(5, "data.csv", utf8("third"), "repeatAction", 4)).getJSONObject("data");
		assertEquals(page.getLongValue("id"), overwritten.getLongValue("id"));
		assertArrayEquals(utf8("third"), get(JSON.parseObject(detail(page.getLongValue("id")).getString("content")).getString("url")).body());
	}

	@Test
	void zipsOfMarkdownHtmlOrAnyFilesKeepTheirFolders() throws Exception {
		byte[] picture = png("ZIP", Color.WHITE);
		Map<String, byte[]> files = new LinkedHashMap<>();
		// Zip paths become folder pages, and the md and html files point at the picture by a
		// relative path.
		files.put("guide/intro.md", utf8("# Intro\n\n![pic](img/dot.png)\n"));
		files.put("guide/img/dot.png", picture);
		files.put("guide/web.html", utf8("<p>web page <img src=\"img/dot.png\"></p>"));
		files.put("top.md", utf8("top text"));
		files.put("notes.txt", utf8("not a page of an md import"));
		byte[] zip = zip(files);

		long md = newSpace("zip-md");
		// With unzipType md only .md files become pages, named without extension; the picture, txt
		// and html files make none.
		ok(upload(IMPORT, "docs.zip", zip, "spaceId", md, "parentId", 0, "editorType", 2, "unzipType", "md"));
		Map<String, JSONObject> pages = tree(md);
		assertEquals(Set.of("guide", "intro", "top"), pages.keySet());
		// A folder becomes a page of editor type 0, and the files in it its children.
		assertEquals(0, pages.get("guide").getIntValue("editorType"));
		assertEquals(pages.get("guide").getLongValue("id"), pages.get("intro").getLongValue("parentId"));
		String intro = detail(pages.get("intro").getLongValue("id")).getString("content");
		// The relative image link is rewritten to a doc-wiki/file URL whose bytes match the zipped
		// picture.
		Matcher image = Pattern.compile("!\\[pic\\]\\((doc-wiki/file/[^)]+)\\)").matcher(intro);
		assertTrue(image.find(), intro);
		assertArrayEquals(picture, get(image.group(1)).body());

		long html = newSpace("zip-html");
		ok(upload(IMPORT, "docs.zip", zip, "spaceId", html, "parentId", 0, "editorType", 1, "unzipType", "html"));
		pages = tree(html);
		// With unzipType html only web.html becomes a page, under its folder guide.
		assertEquals(Set.of("guide", "web"), pages.keySet());
		// The html image src is rewritten as well, and the tag comes back self-closed.
		assertTrue(detail(pages.get("web").getLongValue("id")).getString("content").matches("<p>web page <img src=\"doc-wiki/file/[^\"]+\" /></p>"));

		long any = newSpace("zip-origin");
		ok(upload(IMPORT, "docs.zip", zip, "spaceId", any, "parentId", 0, "editorType", 5, "unzipType", "origin"));
		pages = tree(any);
		// With unzipType origin every file and folder becomes a page named with its extension, the
		// picture's folder img included.
		assertEquals(Set.of("guide", "img", "dot.png", "intro.md", "web.html", "top.md", "notes.txt"), pages.keySet());
		// dot.png sits under img, so folders nest as in the zip.
		assertEquals(pages.get("img").getLongValue("id"), pages.get("dot.png").getLongValue("parentId"));
		assertArrayEquals(picture, get(JSON.parseObject(detail(pages.get("dot.png").getLongValue("id")).getString("content")).getString("url")).body());
	}
}
