/*
 * Shared base for the file tests: it logs the admin in once, switches storage to disk, and gives
 * subclasses static helpers that talk to the running server over HTTP and build small test files
 * in memory. Posts carry the admin's access token, through the WikiClient or, for multipart
 * uploads, as a Cookie header built in upload; get sends none. Settings changes read the current
 * section, merge in the changes and write the whole section back, so tests alter only the fields
 * they name. The file builders return bytes that tests upload and later compare byte for byte with
 * what the server serves.
 */
package com.telrevel.doc.files;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONObject;
import com.telrevel.doc.WikiClient;
import com.telrevel.doc.WikiServerTest;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.poi.poifs.filesystem.POIFSFileSystem;
import org.apache.poi.util.Units;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.apache.poi.xwpf.usermodel.XWPFParagraph;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.BeforeAll;
import org.springframework.boot.web.context.WebServerApplicationContext;

/**
 * Helpers of the file tests: multipart uploads in the admin's session, spaces and pages, settings,
 * and the small files the tests upload, made here.
 */
abstract class FilesTestSupport extends WikiServerTest {
	/** Disk storage keeps the files under the build folder. */
	static final Path UPLOAD_DIR = Path.of(System.getProperty("jdk.net.hosts.file")).toAbsolutePath().getParent().resolve("wiki-files");
	/**
	 * One client for all requests, built with no cookie handler, so it keeps no cookies between
	 * calls and each request carries only the headers set on it.
	 */
	static final HttpClient HTTP = HttpClient.newHttpClient();

	/**
	 * Set by loginAndUseDisk before any test runs; upload, post and setConfig all use its session.
	 */
	static WikiClient admin;

	@BeforeAll
	static void loginAndUseDisk() throws Exception {
		admin = client().loginAdmin();
		// Must come after the login, since it saves settings through the admin's session.
		useDiskStorage();
	}

	static String base() {
		// The port is read from the embedded web server of the test's application context,
		// whichever port it was started on.
		return "http://127.0.0.1:" + ((WebServerApplicationContext) context()).getWebServer().getPort();
	}

	/** Posts one file as the multipart part "files" (none when fileName is null) with form fields, as the upload forms do. */
	static JSONObject upload(String path, String fileName, byte[] bytes, Object... fields) throws Exception {
		// A random boundary keeps it from turning up by chance in field values or file bytes.
		String boundary = "----files" + UUID.randomUUID();
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		// fields holds name/value pairs in turn, so an odd count throws on the missing value;
		// ("spaceId", 7, "parentId", 0) makes two parts, each value written as its string form.
		for (int i = 0; i < fields.length; i += 2) {
			body.write(utf8("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + fields[i] + "\"\r\n\r\n" + fields[i + 1] + "\r\n"));
		}
		// The file part follows the form fields and has no Content-Type header; its bytes go in
		// raw.
		if (fileName != null) {
			body.write(utf8("--" + boundary + "\r\nContent-Disposition: form-data; name=\"files\"; filename=\"" + fileName + "\"\r\n\r\n"));
			body.write(bytes);
			body.write(utf8("\r\n"));
		}
		// The boundary with trailing dashes closes the body.
		body.write(utf8("--" + boundary + "--\r\n"));
		// The session travels as the accessToken cookie copied from the admin client, since HTTP
		// stores no cookies itself.
		HttpRequest request = HttpRequest.newBuilder(URI.create(base() + path)).header("Content-Type", "multipart/form-data; boundary=" + boundary)
				.header("Cookie", "accessToken=" + admin.cookie("accessToken")).POST(HttpRequest.BodyPublishers.ofByteArray(body.toByteArray())).build();
		// The body is parsed as JSON whatever the HTTP status, so callers check errCode through
		// ok.
		return JSON.parseObject(utf8(HTTP.send(request, HttpResponse.BodyHandlers.ofByteArray()).body()));
	}

	/** GETs a URL as the server hands it out: relative to the server root, or absolute. */
	static HttpResponse<byte[]> get(String url) throws Exception {
		// Anything starting with "http" is used as is; otherwise a slash is put between base and
		// the URL, so "doc-wiki/file/x" becomes base()/doc-wiki/file/x and relative URLs are
		// expected without a leading slash.
		URI uri = URI.create(url.startsWith("http") ? url : base() + "/" + url);
		// No cookie is sent, so files are fetched as by a visitor without a session, and the
		// status is left to the caller.
		return HTTP.send(HttpRequest.newBuilder(uri).GET().build(), HttpResponse.BodyHandlers.ofByteArray());
	}

	static JSONObject post(String path, Object... form) throws Exception {
		return admin.post(path, form);
	}

	static JSONObject ok(JSONObject result) {
		// Passes only when errCode is 200 and returns the same object for chaining; the message
		// supplier builds the result text only on failure.
		assertEquals(200, result.getIntValue("errCode"), () -> "not ok: " + result);
		return result;
	}

	/** Changes some fields of one settings section (wikiStorage, s3Object...), as the settings page does. */
	static void setConfig(String key, Map<String, Object> changes) throws Exception {
		// The whole edit config is fetched and only the named section kept; that section must
		// exist, or getJSONObject yields null and putAll throws.
		JSONObject section = ok(admin.post("/system/config/getEditConfig")).getJSONObject("data").getJSONObject(key);
		// Named keys replace current values and all others stay, so the full section goes back
		// below.
		section.putAll(changes);
		// updateConfig takes the section name and its JSON text as one form pair.
		ok(admin.post("/system/config/updateConfig", key, section.toJSONString()));
	}

	/** The storage the tests start from: files on disk, images kept as sent. */
	static void useDiskStorage() throws Exception {
		// With compression and watermarking off, stored images stay byte-identical to the uploads,
		// which tests compare with assertArrayEquals.
		setConfig("wikiStorage", Map.of("fileStorageType", "disk", "uploadPath", UPLOAD_DIR.toString(),
				"imageCompressEnable", false, "imageWatermarkEnable", false));
	}

	static long newSpace(String name) throws Exception {
		// An 8-character UUID suffix keeps space names distinct across tests and runs; the new id
		// is read from data.id.
		return ok(admin.post("/doc-wiki/space/update", "name", name + "-" + UUID.randomUUID().toString().substring(0, 8), "type", 1))
				.getJSONObject("data").getLongValue("id");
	}

	static long newPage(long spaceId, long parentId, String name, int editorType, String content) throws Exception {
		return ok(admin.post("/doc-wiki/page/update", "spaceId", spaceId, "parentId", parentId, "name", name, "editorType", editorType,
				"content", content, "preview", content)).getJSONObject("data").getLongValue("id");
	}

	static JSONObject detail(long pageId) throws Exception {
		return ok(admin.post("/doc-wiki/page/detail", "id", pageId)).getJSONObject("data");
	}

	/** The pages of a space by name, children (under "children" in the list) included. */
	static Map<String, JSONObject> tree(long spaceId) throws Exception {
		// LinkedHashMap keeps list order, but a later page with the same name replaces an earlier
		// one, so callers rely on names unique within the space.
		Map<String, JSONObject> pages = new LinkedHashMap<>();
		ok(admin.post("/doc-wiki/page/list", "spaceId", spaceId)).getJSONArray("data").forEach(page -> collect((JSONObject) page, pages));
		return pages;
	}

	/**
	 * Depth first: a page is stored before its children, which are walked only when the children
	 * array is present.
	 */
	private static void collect(JSONObject page, Map<String, JSONObject> pages) {
		pages.put(page.getString("name"), page);
		if (page.getJSONArray("children") != null) {
			page.getJSONArray("children").forEach(child -> collect((JSONObject) child, pages));
		}
	}

	// ---- small files ----

	/** A 360x100 picture of the text, black on light backgrounds, white on dark ones. */
	static byte[] png(String text, Color background) throws IOException {
		// TYPE_INT_RGB has no alpha channel, so the PNG holds opaque pixels only.
		BufferedImage image = new BufferedImage(360, 100, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		g.setColor(background);
		g.fillRect(0, 0, 360, 100);
		// Only the red channel picks the text colour: Color.WHITE (red 255) gets black text, any
		// colour with red 128 or less gets white.
		g.setColor(background.getRed() > 128 ? Color.BLACK : Color.WHITE);
		g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 44));
		g.drawString(text, 16, 68);
		return imageBytes(image, "png");
	}

	static byte[] imageBytes(BufferedImage image, String format) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// ImageIO.write returns false without throwing when no writer handles the format, which
		// would leave the array empty.
		ImageIO.write(image, format, out);
		return out.toByteArray();
	}

	static BufferedImage image(byte[] bytes) throws IOException {
		// ImageIO.read returns null for bytes no installed reader recognises.
		return ImageIO.read(new ByteArrayInputStream(bytes));
	}

	static byte[] docx(String heading, String text, byte[] png) throws Exception {
		try (XWPFDocument document = new XWPFDocument(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
			XWPFParagraph title = document.createParagraph();
			title.setStyle("Heading1");
			title.createRun().setText(heading);
			document.createParagraph().createRun().setText(text);
			// 90 by 25 points, converted to EMUs, keeps the 3.6 to 1 ratio of the 360x100 image
			// from png.
			document.createParagraph().createRun().addPicture(new ByteArrayInputStream(png), XWPFDocument.PICTURE_TYPE_PNG, "pic.png",
					Units.toEMU(90), Units.toEMU(25));
			document.write(out);
			return out.toByteArray();
		}
	}

	static byte[] xlsx(String[][] rows) throws IOException {
		try (XSSFWorkbook workbook = new XSSFWorkbook(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
			// ImportTest checks for this sheet name after import.
			XSSFSheet sheet = workbook.createSheet("Data");
			for (int r = 0; r < rows.length; r++) {
				// Row r of the array becomes sheet row r and each string a text cell at column c;
				// rows may differ in length.
				XSSFRow row = sheet.createRow(r);
				for (int c = 0; c < rows[r].length; c++) {
					row.createCell(c).setCellValue(rows[r][c]);
				}
			}
			workbook.write(out);
			return out.toByteArray();
		}
	}

	static byte[] pdf(String text) throws IOException {
		try (PDDocument document = new PDDocument(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
			// new PDPage() has the Letter size, 612 by 792 points, so the offset (50, 700) places
			// the line near the top left.
			PDPage page = new PDPage();
			document.addPage(page);
			// The content stream is closed before save, as PDFBox needs for the page content to be
			// written.
			try (PDPageContentStream stream = new PDPageContentStream(document, page)) {
				stream.beginText();
				stream.setFont(PDType1Font.HELVETICA, 14);
				stream.newLineAtOffset(50, 700);
				stream.showText(text);
				stream.endText();
			}
			document.save(out);
			return out.toByteArray();
		}
	}

	/**
	 * A Word 97 .doc holding one paragraph of Latin-1 text: the WordDocument stream (FIB, text, one CHPX and
	 * one PAPX page) and the 1Table stream (styles, section, bin tables, a font, DOP, piece table) in OLE2.
	 */
	static byte[] doc(String text) throws IOException {
		// A carriage return ends the paragraph; characters outside ISO-8859-1 become '?', as
		// getBytes replaces unmappable ones.
		byte[] chars = (text + "\r").getBytes(StandardCharsets.ISO_8859_1);
		// The text is written from 0x400, so end is the offset just past it: "doc body text" plus
		// CR is 14 bytes, giving 0x40E.
		int end = 0x400 + chars.length;
		ByteBuffer main = ByteBuffer.allocate(0xA00).order(ByteOrder.LITTLE_ENDIAN);
		// FibBase (wIdent, nFib, fWhichTblStm|fExtChar, nFibBack), csw, cslw, cbRgFcLcb, cbMac, ccpText
		main.putShort(0, (short) 0xA5EC).putShort(2, (short) 0xC1).putShort(10, (short) 0x1200).putShort(12, (short) 0xBF);
		main.putShort(32, (short) 14).putShort(62, (short) 22).putShort(152, (short) 93).putInt(64, end).putInt(76, chars.length);
		main.position(0x400);
		// put(chars) is relative to position 0x400 while the other writes are absolute; since one
		// lands at 0x600, text plus CR must fit in 0x200 bytes, at most 511 characters.
		main.put(chars).putInt(0x600, 0x400).putInt(0x604, end).put(0x7FF, (byte) 1);
		main.putInt(0x800, 0x400).putInt(0x804, end).put(0x808, (byte) 0xF0).put(0x9E1, (byte) 1).put(0x9FF, (byte) 1);
		ByteBuffer table = ByteBuffer.allocate(0x800).order(ByteOrder.LITTLE_ENDIAN);
		table.putShort(0, (short) 18).putShort(2, (short) 1).putShort(4, (short) 10).putInt(26, chars.length).putInt(32, -1);
		table.putInt(42, 0x400).putInt(46, end).putInt(50, 3).putInt(54, 0x400).putInt(58, end).putInt(62, 4);
		table.putShort(66, (short) 1).put(70, (byte) 51).put(110, (byte) 'A').put(112, (byte) 'r').put(114, (byte) 'i').put(116, (byte) 'a').put(118, (byte) 'l');
		table.put(622, (byte) 2).putInt(623, 16).putInt(631, chars.length).putInt(637, 0x800 | 0x40000000);
		// Each triple is an index, an offset in the table stream and a length; the regions run
		// back to back, 0+22=22, 22+20=42 and on to 622+21=643, matching the offsets written into
		// table above.
		int[][] fcLcb = {{1, 0, 22}, {6, 22, 20}, {12, 42, 12}, {13, 54, 12}, {15, 66, 56}, {31, 122, 500}, {33, 622, 21}};
		for (int[] pair : fcLcb) {
			// Index i puts the offset at 154 + i*8 and the length four bytes later: {6, 22, 20}
			// writes 22 at 202 and 20 at 206.
			main.putInt(154 + pair[0] * 8, pair[1]).putInt(158 + pair[0] * 8, pair[2]);
		}
		try (POIFSFileSystem fs = new POIFSFileSystem(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
			// Both arrays are written whole, their unused zero tails included.
			fs.createDocument(new ByteArrayInputStream(main.array()), "WordDocument");
			fs.createDocument(new ByteArrayInputStream(table.array()), "1Table");
			fs.writeFilesystem(out);
			return out.toByteArray();
		}
	}

	static byte[] zip(Map<String, byte[]> entries) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Entries go in map iteration order; closing the ZipOutputStream writes the central
		// directory, so out is read only after the try ends.
		try (ZipOutputStream zip = new ZipOutputStream(out)) {
			for (Map.Entry<String, byte[]> entry : entries.entrySet()) {
				zip.putNextEntry(new ZipEntry(entry.getKey()));
				zip.write(entry.getValue());
			}
		}
		return out.toByteArray();
	}

	static Map<String, byte[]> unzip(byte[] bytes) throws IOException {
		Map<String, byte[]> entries = new LinkedHashMap<>();
		try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(bytes))) {
			// Each entry is read to its own end before the next; LinkedHashMap keeps archive order
			// and a repeated name keeps the last bytes.
			for (ZipEntry entry; (entry = zip.getNextEntry()) != null; ) {
				entries.put(entry.getName(), zip.readAllBytes());
			}
		}
		return entries;
	}

	/**
	 * Both directions use UTF-8, so non-ASCII text such as StorageTest uploads round-trips
	 * unchanged.
	 */
	static byte[] utf8(String text) {
		return text.getBytes(StandardCharsets.UTF_8);
	}

	static String utf8(byte[] bytes) {
		return new String(bytes, StandardCharsets.UTF_8);
	}
}
