/*
 * Turns uploaded files and zip archives into wiki pages. A single upload is routed by editor type
 * and extension to a parser for doc, docx, pdf, xlsx or plain text, or is stored as an attachment
 * page, and the resulting content and preview are saved through WikiPageWebService. Embedded or
 * referenced images are uploaded as page files through WikiPageFileManager, which needs the page
 * id, so the doc, docx, pdf and drawing-Excel parsers save an empty page first and the content is
 * saved afterwards. Zip archives are extracted to a temporary directory and walked recursively,
 * with directories becoming editor-type-0 pages; a separate entry point rebuilds a whole space
 * from an exported zip's data.js tree. Temporary files and directories are deleted in finally
 * blocks.
 */
package com.telrevel.doc.upload;

import cn.hutool.core.codec.Base64;
import cn.hutool.core.img.ImgUtil;
import cn.hutool.core.io.FastByteArrayOutputStream;
import cn.hutool.core.io.FileUtil;
import cn.hutool.core.io.IoUtil;
import cn.hutool.core.io.file.FileNameUtil;
import cn.hutool.core.util.ArrayUtil;
import cn.hutool.core.util.IdUtil;
import cn.hutool.core.util.SystemPropsUtil;
import cn.hutool.core.util.URLUtil;
import cn.hutool.core.util.ZipUtil;
import cn.hutool.http.HttpRequest;
import cn.hutool.http.HttpResponse;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.TypeReference;
import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.telrevel.doc.data.repository.manage.entity.WikiPage;
import com.telrevel.doc.data.repository.manage.entity.WikiPageFile;
import com.telrevel.doc.data.repository.manage.entity.WikiSpace;
import com.telrevel.doc.ai.chat.AiSyncService;
import com.telrevel.doc.vo.UploadOriginFileVo;
import com.telrevel.doc.enums.ErrorMessage;
import com.telrevel.doc.enums.FileCategory;
import com.telrevel.doc.enums.FileSource;
import com.telrevel.doc.x.assertion.AssertionException;
import com.telrevel.doc.release.IdGenerator;
import com.telrevel.doc.license.OcrService;
import com.telrevel.doc.openapi.param.PageUploadParam;
import com.telrevel.doc.x.parser.ExcelCell;
import com.telrevel.doc.x.parser.ExcelRow;
import com.telrevel.doc.x.parser.ExcelSheet;
import com.telrevel.doc.x.parser.ExcelTextExtractor;
import com.telrevel.doc.x.parser.FileTextExtractor;
import com.telrevel.doc.x.parser.PdfTextExtractor;
import com.telrevel.doc.x.parser.PptTextExtractor;
import com.telrevel.doc.x.parser.WordDocParser;
import com.telrevel.doc.param.SpaceIdParam;
import com.telrevel.doc.x.result.ApiResult;
import com.telrevel.doc.x.result.Result;
import com.telrevel.doc.service.UserDataAuthService;
import com.telrevel.doc.service.WikiPageFileManager;
import com.telrevel.doc.service.WikiPageManager;
import com.telrevel.doc.service.WikiSpaceManager;
import com.telrevel.doc.sheet.model.DrawingData;
import com.telrevel.doc.sheet.model.DrawingItemData;
import com.telrevel.doc.sheet.model.ResourceData;
import com.telrevel.doc.sheet.model.WorkbookData;
import com.telrevel.doc.storage.InMemoryMultipartFile;
import com.telrevel.doc.storage.UploadResult;
import com.telrevel.doc.univer.excel.UniverExcelConverter;
import com.telrevel.doc.util.MarkdownConverter;
import com.telrevel.doc.util.NumberHelper;
import com.telrevel.doc.util.ProtectedContentUtils;
import com.telrevel.doc.api.vo.ContentPreview;
import com.telrevel.doc.api.vo.ExportSpaceDocVo;
import com.telrevel.doc.api.vo.ExportSpaceDocVo.PreviewInfo;
import com.telrevel.doc.api.vo.ExportSpaceDocVo.TreeInfo;

import java.awt.image.BufferedImage;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.annotation.Resource;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDResources;
import org.apache.pdfbox.pdmodel.common.PDStream;
import org.apache.pdfbox.pdmodel.graphics.PDXObject;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;
import org.apache.pdfbox.text.PDFTextStripper;
import org.apache.poi.hwpf.HWPFDocument;
import org.apache.poi.hwpf.converter.WordToHtmlConverter;
import org.apache.poi.hwpf.extractor.WordExtractor;
import org.docx4j.Docx4J;
import org.docx4j.openpackaging.packages.WordprocessingMLPackage;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Element;
import org.jsoup.nodes.Entities;
import org.jsoup.select.Elements;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;
import org.springframework.web.multipart.MultipartFile;
import org.w3c.dom.Document;

/**
 * 将上传文件解析成文档内容。
 */
@Service
public class DocumentImportService {
	
	private static Logger logger = LoggerFactory.getLogger(DocumentImportService.class);

	/**
	 * Reads sibling pages for the name-clash checks in applyRepeatAction.
	 */
	@Resource
	WikiPageManager wikiPageService;
	/**
	 * Stores embedded images and original files as page files; after a successful upload the
	 * passed WikiPageFile carries the URL written into content.
	 */
	@Resource
	WikiPageFileManager wikiFileService;
	@Resource
	WikiSpaceManager wikiSpaceService;
	/**
	 * Receives the original file bytes for spaces with AI sync enabled.
	 */
	@Resource
	AiSyncService aiSearchService;
	/**
	 * Decides in importSpaceDoc whether the caller may import into a space.
	 */
	@Resource
	UserDataAuthService userDataAuthService;
	/**
	 * Reports which extensions need OCR and runs it for attachment pages.
	 */
	@Resource
	OcrService specialFileHandler;
	/**
	 * Saves every page created here; several paths call it twice, first with empty content to
	 * obtain an id and then with the real content.
	 */
	@Resource
	WikiPageWebService wikiPageWebService;
	
	/**
	 * 上传文件
	 * @return 操作结果
	 */
	public Result<WikiPage> updateByUpload(PageUploadParam param, MultipartFile file) {
		// The extension is lower-cased so every later comparison ignores case, and a name without
		// an extension gives an empty string rather than null; e.g. 'Report.DOCX' gives name
		// 'Report' and extName 'docx'.
		String originName = file.getOriginalFilename();
		String name = FileNameUtil.mainName(originName);
		String extName = StringUtils.defaultString(FileNameUtil.extName(originName)).toLowerCase();
		WikiPage page = new WikiPage();
		page.setEditorType(param.getEditorType());
		page.setSpaceId(param.getSpaceId());
		page.setParentId(param.getParentId());
		// The upload's base name wins; the request's name is used only when the file name has a
		// blank base name.
		page.setName(StringUtils.defaultIfBlank(name, param.getName()));
		// 压缩包导入文档特殊处理
		if (StringUtils.equalsAny(param.getUnzipType(), "origin", "html", "md")) {
			// Reached only when the unzip type is origin, html or md; such requests must upload a
			// .zip, and the whole archive is then handled by importZipArchive instead of the
			// single-file paths below.
			if (!Objects.equals(extName, "zip")) {
				return ApiResult.warn(ErrorMessage.UPLOAD_ZIP_ONLY_FOR_COMPRESSED_DOCS);
			}
			return importZipArchive(param.getUnzipType(), page, file);
		}
		// 文本类文档导入
		if (NumberHelper.equalsAny(param.getEditorType(), 1, 2, 3, 9)) {
			// Reached for editor types 1, 2, 3 and 9; any other extension is rejected with the
			// supported list joined by '、'.
			List<String> fileTxtSupportList = Arrays.asList("txt", "md", "html", "doc", "docx", "pdf", "xlsx");
			if (!fileTxtSupportList.contains(extName)) {
				return ApiResult.warn(ErrorMessage.IMPORT_FILE_EXTENSIONS_SUPPORTED, String.join("、", fileTxtSupportList));
			}
			// Types 3 and 9 are spreadsheet editors and accept only xlsx; both checks return the
			// same warning.
			if (Objects.equals(param.getEditorType(), 3) && !Objects.equals(extName, "xlsx")) {
				return ApiResult.warn(ErrorMessage.IMPORT_EXCEL_ONLY_FOR_SPREADSHEET);
			}
			if (Objects.equals(param.getEditorType(), 9) && !Objects.equals(extName, "xlsx")) {
				return ApiResult.warn(ErrorMessage.IMPORT_EXCEL_ONLY_FOR_SPREADSHEET);
			}
			ContentPreview contentPreview;
			// Type 9 is checked before the extension, so its xlsx goes to parseExcelWithDrawings,
			// while an xlsx for types 1, 2 or 3 goes to parseExcel.
			if (Objects.equals(param.getEditorType(), 9)) {
				contentPreview = parseExcelWithDrawings(page, file);
			} else if (Objects.equals(extName, "pdf")) {
				contentPreview = parsePdf(page, file);
			} else if (Objects.equals(extName, "xlsx")) {
				contentPreview = parseExcel(file);
			} else if (Objects.equals(extName, "doc")) {
				contentPreview = parseWordDoc(page, file);
			} else if (Objects.equals(extName, "docx")) {
				contentPreview = parseWordDocx(page, file);
			} else {
				// txt, md and html end up here; the decoded text serves as both content and
				// preview.
				String fileStr = FileTextExtractor.getMultipartFileText(file);
				contentPreview = ContentPreview.of(fileStr, fileStr);
			}
			String content = contentPreview.getContent();
			String preview = contentPreview.getPreview();
			// Once the page already has an id (the doc, docx, pdf and drawing-Excel parsers save
			// it first when it had none), blank content becomes '-' instead of triggering the
			// read-failure warning below.
			if (page.getId() != null) {
				content = StringUtils.defaultIfBlank(content, "-");
			}
			if (StringUtils.isBlank(content)) {
				return ApiResult.warn(ErrorMessage.UPLOAD_FILE_CONTENT_READ_FAILED);
			}
			// PDF content from parsePdf already has a <br/> after each page; the newlines
			// PDFTextStripper leaves inside a page are turned into <br/> too so lines survive as
			// HTML.
			if (Objects.equals(extName, "pdf")) {
				// pdf处理下换行
				content = content.replaceAll("\n", "<br/>");
			}
			// Rich text (1) stores HTML, so Markdown input is rendered; Markdown pages (2) store
			// Markdown, so HTML produced from doc, docx, html and pdf is converted. Other
			// combinations, such as md into a Markdown page or xlsx JSON, are stored unchanged.
			if (Objects.equals(page.getEditorType(), 1)) {
				// 富文本类型
				if (Objects.equals(extName, "md")) {
					content = MarkdownConverter.markdownToHtml(content);
				}
			} else if (Objects.equals(page.getEditorType(), 2) && StringUtils.equalsAny(extName, "doc", "docx", "html", "pdf")) {
				// markdown类型
				content = MarkdownConverter.htmlToMarkdown(content);
			}
			// For parsers that saved first, this is the second save of the same page object, now
			// carrying content and preview.
			return wikiPageWebService.savePage(page, content, preview);
		} else if (Objects.equals(param.getEditorType(), 5)) {
			// Type 5 is an attachment page; unlike the text path its name keeps the extension,
			// e.g. 'plan.pdf'.
			page.setName(StringUtils.defaultIfBlank(file.getOriginalFilename(), page.getName()));
			// Name clashes are resolved before the upload, so a renamed name or a reused id is
			// already set when the file record and the page are saved.
			applyRepeatAction(page, param.getRepeatAction());
			ContentPreview contentPreview = uploadFileToPage(page, file);
			String content = contentPreview.getContent();
			String preview = contentPreview.getPreview();
			return wikiPageWebService.savePage(page, content, preview);
		}
		// Editor types other than 1, 2, 3, 5 and 9, with no zip unzip type, end here.
		return ApiResult.warn(ErrorMessage.UNSUPPORTED_DOCUMENT_TYPE);
	}

	/**
	 * doc文件解析
	 * @param page  文档页
	 * @param file  文件
	 */
	private ContentPreview parseWordDoc(WikiPage page, MultipartFile file) {
		ContentPreview contentPreview = new ContentPreview();
		// The picture callback below attaches images to page.getId(), so a page without an id is
		// saved with empty content first.
		if(page.getId() == null){
			// 无id，先保存记录
			wikiPageWebService.savePage(page, "", "");
		}
		InputStream inputStream = null;
		HWPFDocument hwpfDocument = null;
		FastByteArrayOutputStream byteArrayOutputStream = new FastByteArrayOutputStream();
		BufferedOutputStream outputStream = new BufferedOutputStream(byteArrayOutputStream);
		try {
			inputStream = file.getInputStream();
			WordToHtmlConverter wordToHtmlConverter = new WordToHtmlConverter(DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument());
			// Called for each picture during processDocument: the bytes are uploaded as a page
			// file and the returned URL becomes the image source; an upload failure or exception
			// yields an empty source instead of aborting the conversion.
			wordToHtmlConverter.setPicturesManager((content, pictureType, suggestedName, widthInches, heightInches) -> {
				try {
					MultipartFile multipartFile = new InMemoryMultipartFile(suggestedName, content);
					WikiPageFile wikiPageFile = new WikiPageFile();
					wikiPageFile.setSpaceId(page.getSpaceId());
					wikiPageFile.setPageId(page.getId());
					ApiResult<UploadResult> fileResult = wikiFileService.uploadPageFile(FileCategory.PAGE_FILES, FileSource.PASTE_FILES, wikiPageFile, multipartFile);
					if (!fileResult.isOk()) {
						return "";
					}
					return wikiPageFile.getFileUrl();
				} catch (Exception e) {
					logger.info("图片获取失败：{}", e.getMessage());
					return "";
				}
			});
			hwpfDocument = new HWPFDocument(inputStream);
			// WordExtractor reads the same HWPF document for plain text, which becomes the
			// preview, while the converter builds the HTML DOM used for the content.
			WordExtractor extractor = new WordExtractor(hwpfDocument);
			wordToHtmlConverter.processDocument(hwpfDocument);
			Document htmlDocument = wordToHtmlConverter.getDocument();
			DOMSource domSource = new DOMSource(htmlDocument);
			StreamResult streamResult = new StreamResult(outputStream);
			TransformerFactory tf = TransformerFactory.newInstance();
			Transformer serializer = tf.newTransformer();
			// The DOM is written as indented UTF-8 HTML into the in-memory buffer and then decoded
			// back to a string by FileTextExtractor.
			serializer.setOutputProperty(OutputKeys.ENCODING, "utf-8");
			serializer.setOutputProperty(OutputKeys.INDENT, "yes");
			serializer.setOutputProperty(OutputKeys.METHOD, "html");
			serializer.transform(domSource, streamResult);
			contentPreview.setContent(StringUtils.trim(FileTextExtractor.getText(byteArrayOutputStream.toByteArray())));
			contentPreview.setPreview(StringUtils.trim(extractor.getText()));
		} catch (Exception e) {
			logger.error("读取Word文件失败", e);
			// Any parsing or conversion error is logged and surfaces as a Word read failure; the
			// page saved above is not removed here.
			throw new AssertionException(ErrorMessage.WORD_FILE_READ_FAILED);
		} finally {
			// Streams and the HWPF document are closed whether or not conversion succeeded; a
			// failure to close the document is only logged.
			IoUtil.close(inputStream);
			IoUtil.close(byteArrayOutputStream);
			IoUtil.close(outputStream);
			if(hwpfDocument != null) {
				try {
					hwpfDocument.close();
				} catch (Exception e) {
					logger.error("关闭Word文件失败：{}", e.getMessage());
				}
			}
		}
		return contentPreview;
	}

	private void applyRepeatAction(WikiPage wikiPage, Integer repeatAction) {
		// Candidates are non-deleted pages in the same space under the same parent; a null parent
		// is matched as 0.
		LambdaQueryWrapper<WikiPage> queryWrapper = new LambdaQueryWrapper<>();
		queryWrapper.eq(WikiPage::getDelFlag, 0);
		queryWrapper.eq(WikiPage::getSpaceId, wikiPage.getSpaceId());
		queryWrapper.eq(WikiPage::getParentId, Optional.ofNullable(wikiPage.getParentId()).orElse(0L));
		// 重名时追加序号
		if (Objects.equals(repeatAction, 2)) {
			// Action 2 keeps both: only id and name are loaded, and a '(n)' counter is inserted
			// before the last dot until the name is unused among the siblings.
			queryWrapper.select(WikiPage::getId, WikiPage::getName);
			List<WikiPage> wikiPageList = wikiPageService.list(queryWrapper);
			if (CollectionUtils.isNotEmpty(wikiPageList)) {
				int i = 1;
				String name = wikiPage.getName();
				// Example: with 'a.pdf' and 'a(1).pdf' present, 'a.pdf' becomes 'a(1).pdf', then
				// 'a(2).pdf', which is free; 'notes' without a dot would become 'notes(1)'.
				int dotIndex = name.lastIndexOf(".");
				String n = dotIndex < 0 ? name : name.substring(0, dotIndex);
				String e = dotIndex < 0 ? "" : name.substring(dotIndex);
				Set<String> names = wikiPageList.stream().map(WikiPage::getName).collect(Collectors.toSet());
				while (names.contains(name)) {
					name = n + "(" + i + ")" + e;
					i++;
				}
				wikiPage.setName(name);
			}
		} else if (Objects.equals(repeatAction, 4)) {
			// Action 4 overwrites: the first sibling with exactly the same name lends its id, so
			// the later save targets that record. Any other action value leaves the page
			// unchanged.
			queryWrapper.eq(WikiPage::getName, wikiPage.getName());
			queryWrapper.select(WikiPage::getId);
			List<WikiPage> wikiPageList = wikiPageService.list(queryWrapper);
			if (CollectionUtils.isNotEmpty(wikiPageList)) {
				wikiPage.setId(wikiPageList.get(0).getId());
			}
		}
	}

	/**
	 * Maps a suffix, ignoring case, to the matching text extractor; for the suffixes in
	 * FileTextExtractor.textFileSuffixs, matched case-sensitively, the bytes are decoded with the
	 * given charset. Unknown suffixes and any extractor exception give an empty string, so callers
	 * get a blank preview rather than an error.
	 */
	public String extractText(String fileSuffix, byte[] bytes, Charset charset) {
		try {
			if (StringUtils.equalsAnyIgnoreCase(fileSuffix, "pdf")) {
				return PdfTextExtractor.getPdfText(bytes);
			} else if (StringUtils.equalsAnyIgnoreCase(fileSuffix, "xls", "xlsx")) {
				return ExcelTextExtractor.getExcelText(bytes);
			} else if (StringUtils.equalsAnyIgnoreCase(fileSuffix, "doc", "docx")) {
				return WordDocParser.getDocText(bytes);
			} else if (StringUtils.equalsAnyIgnoreCase(fileSuffix, "ppt", "pptx")) {
				return PptTextExtractor.getPptText(bytes);
			} else if (StringUtils.equalsAny(fileSuffix, FileTextExtractor.textFileSuffixs)) {
				return new String(bytes, charset);
			}
		} catch (Exception e) {
			logger.error("读取上传的文件内容失败！", e);
		}
		return "";
	}

	/**
	 * 处理压缩文档情况
	 */
	private ApiResult<WikiPage> importZipArchive(String fileType, WikiPage wikiPage, MultipartFile multipartFile) {
		// Two independent random names under the JVM temp directory, one for the archive copy and
		// one for the extraction target; both are removed in the finally block, even on early
		// returns.
		File tempDir = new File(SystemPropsUtil.get("java.io.tmpdir"), IdUtil.simpleUUID());
		File tempFile = new File(SystemPropsUtil.get("java.io.tmpdir"), IdUtil.simpleUUID() + ".zip");
		try {
			FileUtil.writeFromStream(multipartFile.getInputStream(), tempFile);
			// 优先GBK
			try {
				// GBK is tried first; if it throws, the partly extracted directory is deleted and
				// extraction is repeated with UTF-8. An exception from the UTF-8 attempt
				// propagates out of this method.
				ZipUtil.unzip(tempFile, tempDir, Charset.forName("GBK"));
			} catch (Exception e) {
				FileUtil.del(tempDir);
				ZipUtil.unzip(tempFile, tempDir, StandardCharsets.UTF_8);
			}
			// parentPage only carries the target parent id and space; it is not saved and serves
			// as the parent of every top-level entry.
			WikiPage parentPage = new WikiPage();
			parentPage.setId(wikiPage.getParentId());
			parentPage.setSpaceId(wikiPage.getSpaceId());
			// Only editor types 1 and 2 (html or md trees) and 5 (every file as an attachment
			// page) are allowed; the check runs after extraction, and the finally block still
			// cleans up.
			boolean editorTypeText = NumberHelper.equalsAny(wikiPage.getEditorType(), 1, 2);
			boolean editorTypeFile = Objects.equals(wikiPage.getEditorType(), 5);
			if (!editorTypeText && !editorTypeFile) {
				return ApiResult.warn(ErrorMessage.UNSUPPORTED_DOCUMENT_TYPE);
			}
			// Only the top level is listed here; directories are walked recursively by
			// importFileTree or importFileEntry.
			File[] listFiles = tempDir.listFiles();
			String tempPath = tempDir.getCanonicalPath();
			ApiResult<WikiPage> apiResult = ApiResult.ok();
			if (ArrayUtil.isNotEmpty(listFiles)) {
				// Maps names to pages created at the top level so a folder and a same-named
				// document can share one page; each sub-folder gets its own map inside
				// importFileTree.
				Map<String, WikiPage> pageMap = new HashMap<>();
				for (File file : listFiles) {
					if (editorTypeText) {
						// 读取md和html文档
						apiResult = importFileTree(fileType, wikiPage.getEditorType(), file, tempPath, parentPage, pageMap);
					} else if (editorTypeFile) {
						// 导入所有文件
						apiResult = importFileEntry(file, parentPage);
					}
					// The first failing entry stops the import and its result is returned; pages
					// created for earlier entries are not removed. With no entries at all the
					// initial ok result is returned.
					if (!apiResult.isOk()) {
						return apiResult;
					}
				}
			}
			return apiResult;
		} catch (IOException e) {
			// Only IOException, from reading the upload stream or resolving the canonical path, is
			// mapped to a stream-read failure here.
			logger.error("读取文件流失败", e);
			throw new AssertionException(ErrorMessage.FILE_STREAM_READ_FAILED);
		} finally {
			FileUtil.del(tempDir);
			FileUtil.del(tempFile);
		}
	}

	/**
	 * Skips the macOS metadata folder and Finder file found in many archives made on a Mac; both
	 * recursive walkers call it for every entry, so it applies at any depth.
	 */
	private boolean isIgnoredFile(File file) {
		return StringUtils.equalsAny(file.getName(), "__MACOSX", ".DS_Store");
	}

	/**
	 * 导入文件结构
	 */
	private ApiResult<WikiPage> importFileTree(String fileType, Integer editorType, File mdFile, String tempPath, WikiPage parentPage, Map<String, WikiPage> pageMap) {
		// Recursively turns one archive entry into pages: folders become editor-type-0 pages, and
		// .html or .md files, whichever matches fileType, become documents of the given editor
		// type. Only html or md unzip types with editor type 1 or 2 do anything; every other
		// combination, and every skipped entry, returns ok so the caller keeps going.
		if (isIgnoredFile(mdFile)) {
			return ApiResult.ok();
		}
		boolean fileTypeHtml = Objects.equals(fileType, "html");
		boolean fileTypeMd = Objects.equals(fileType, "md");
		boolean editorTypeRichText = Objects.equals(editorType, 1);
		boolean editorTypeMarkdown = Objects.equals(editorType, 2);
		if ((!fileTypeHtml && !fileTypeMd) || (!editorTypeRichText && !editorTypeMarkdown)) {
			// 类型不对，不处理
			return ApiResult.ok();
		}
		if (mdFile.isDirectory()) {
			// 文件夹递归
			File[] files = mdFile.listFiles();
			if (ArrayUtil.isEmpty(files)) {
				// 空文件夹不处理，跳过
				return ApiResult.ok();
			}
			// isEmpty is true when the folder has neither a sub-folder nor a file with the wanted
			// extension; sub-folders count even when empty, so a folder holding only an empty
			// sub-folder still gets a page with no children.
			boolean isEmpty = Arrays.stream(files).noneMatch(m -> {
				if (m.isDirectory()) {
					return true;
				} else if (fileTypeHtml && StringUtils.equalsIgnoreCase(FileNameUtil.extName(m.getName()), "html")) {
					return true;
				} else if (fileTypeMd && StringUtils.equalsIgnoreCase(FileNameUtil.extName(m.getName()), "md")) {
					return true;
				}
				return false;
			});
			if (isEmpty) {
				// 既没有子文件夹也没有对应类型（html、md）的文件，跳过
				return ApiResult.ok();
			}
			// 先创建文件夹，再处理文件夹下文档
			WikiPage folderWikiPage = pageMap.get(mdFile.getName());
			ApiResult<WikiPage> apiResult = ApiResult.ok();
			// A page already recorded under this name is reused as the folder. Example: if
			// 'intro.md' was handled before the folder 'intro' in the same directory, the folder's
			// files are placed under the 'intro' document instead of a new folder page.
			if (folderWikiPage == null) {
				folderWikiPage = new WikiPage();
				folderWikiPage.setParentId(parentPage.getId());
				folderWikiPage.setSpaceId(parentPage.getSpaceId());
				folderWikiPage.setEditorType(0);
				folderWikiPage.setName(mdFile.getName());
				apiResult = wikiPageWebService.savePage(folderWikiPage, "", "");
				if (!apiResult.isOk()) {
					return apiResult;
				}
				pageMap.put(mdFile.getName(), folderWikiPage);
			}
			// Children get a fresh name map, so name sharing happens only between entries of the
			// same directory.
			Map<String, WikiPage> fileNameMap = new HashMap<>();
			for (File file : files) {
				apiResult = importFileTree(fileType, editorType, file, tempPath, folderWikiPage, fileNameMap);
				if (!apiResult.isOk()) {
					return apiResult;
				}
			}
			return apiResult;
		}
		String fileContent = null;
		String preview = null;
		String fileExtName = StringUtils.lowerCase(FileNameUtil.extName(mdFile.getName()));
		// Files with the other extension, or with blank content, are skipped without creating a
		// page.
		if ((fileTypeHtml && Objects.equals(fileExtName, "html")) || (fileTypeMd && Objects.equals(fileExtName, "md"))) {
			fileContent = FileTextExtractor.getText(FileUtil.readBytes(mdFile));
			preview = fileContent;
		}
		if (StringUtils.isBlank(fileContent)) {
			return ApiResult.ok();
		}
		String fileName = FileNameUtil.mainName(mdFile.getName());
		WikiPage wikiPage = new WikiPage();
		wikiPage.setParentId(parentPage.getId());
		wikiPage.setSpaceId(parentPage.getSpaceId());
		wikiPage.setEditorType(editorType);
		wikiPage.setName(fileName);
		// The reverse case: if the folder 'intro' was created before 'intro.md', the document
		// takes over that folder page's id, so its content lands on the page that already holds
		// the folder's children. An earlier same-named document is not reused; a second page is
		// created.
		WikiPage wikiPageExit = pageMap.get(fileName);
		if (wikiPageExit != null && Objects.equals(wikiPageExit.getEditorType(), 0)) {
			wikiPage.setId(wikiPageExit.getId());
		}
		// Saved empty first so the page has an id for the image uploads below; the content is
		// written by the save at the end, whose result is not checked.
		ApiResult<WikiPage> apiResult = wikiPageWebService.savePage(wikiPage, "", "");
		if (!apiResult.isOk()) {
			return apiResult;
		}
		// Only the first page of a name is kept in the map.
		if (wikiPageExit == null) {
			pageMap.put(fileName, wikiPage);
		}
		Map<String, String> uploadMap = new HashMap<>();
		if (fileTypeHtml) {
			// html替换下图片地址
			org.jsoup.nodes.Document doc = Jsoup.parse(fileContent);
			// XML syntax with XHTML escaping makes the body serialize as well-formed markup with
			// self-closing tags such as <img ... />.
			doc.outputSettings().syntax(org.jsoup.nodes.Document.OutputSettings.Syntax.xml).escapeMode(Entities.EscapeMode.xhtml);
			Elements elements = doc.select("img");
			for (Element element : elements) {
				// Each img src is replaced when the upload yields a URL; otherwise the original
				// src stays. The preview is the plain text of the whole document.
				String newUrl = uploadImage(tempPath, mdFile, element.attr("src"), wikiPage, uploadMap, true);
				if (StringUtils.isNotBlank(newUrl)) {
					element.attr("src", newUrl);
				}
			}
			fileContent = doc.body().html();
			preview = doc.text();
			if (editorTypeMarkdown) {
				fileContent = MarkdownConverter.htmlToMarkdown(fileContent);
			}
		} else if (fileTypeMd) {
			// markdown替换下图片地址
			Pattern pattern = Pattern.compile("!?\\[[^\\]]*\\]\\(([^\\)]+)\\)");
			// The pattern matches both links and images, capturing the target in group 1; a
			// leading '!' marks an image, the only kind fetched over http. Example:
			// '![logo](img/a.png)' captures 'img/a.png' with onlyPic true.
			Matcher matcher = pattern.matcher(fileContent);
			while (matcher.find()) {
				uploadImage(tempPath, mdFile, matcher.group(1), wikiPage, uploadMap, StringUtils.startsWith(matcher.group(0), "!"));
			}
			// Every textual occurrence of an uploaded reference is replaced, not just the matched
			// link, so the same path elsewhere in the text is rewritten too.
			for (Map.Entry<String, String> entry : uploadMap.entrySet()) {
				fileContent = fileContent.replace(entry.getKey(), entry.getValue());
			}
			// The Markdown is rendered once: its text becomes the preview, and for rich-text pages
			// the rendered HTML also becomes the content.
			String html = MarkdownConverter.markdownToHtml(fileContent);
			org.jsoup.nodes.Document doc = Jsoup.parse(html);
			preview = doc.text();
			if (editorTypeRichText) {
				fileContent = html;
			}
		}
		wikiPageWebService.savePage(wikiPage, fileContent, preview);
		return ApiResult.ok();
	}

	/**
	 * Resolves one reference from an imported document to bytes, uploads them as a page file of
	 * wikiPage and returns the URL; null means the caller keeps the original reference. onlyPic
	 * matters only for http references: remote non-image links are left alone, while local link
	 * targets of any kind are uploaded.
	 */
	private String uploadImage(String tempPath, File mdFile, String image, WikiPage wikiPage, Map<String, String> uploadMap, boolean onlyPic) {
		if (StringUtils.isBlank(image)) {
			return null;
		}
		// 如果已经上传了，使用已上传地址
		if (uploadMap.containsKey(image)) {
			return uploadMap.get(image);
		}
		try {
			byte[] bytes = null;
			// The default upload name is the last path segment of the reference.
			String originalFilename = FileNameUtil.getName(image);
			// 图片处理
			if (ProtectedContentUtils.isStartHttp(image)) {
				if (!onlyPic) {
					// 非图片的话跳过
					return null;
				}
				// Remote images are fetched with a 5000 ms timeout; when an image extension can be
				// derived from the URL or the Content-Disposition header, the name becomes
				// 'image.<ext>'.
				HttpResponse httpResponse = HttpRequest.get(image).timeout(5000).executeAsync();
				String extName = ProtectedContentUtils.getImageExtName(image, httpResponse.header("Content-Disposition"));
				if(StringUtils.isNotBlank(extName)) {
					originalFilename = "image." + extName;
				}
				bytes = httpResponse.bodyBytes();
			} else {
				// Local references resolve against the document's own folder and are tried three
				// ways: URL-decoded (e.g. 'my%20pic.png' becomes 'my pic.png'), URL-decoded up to
				// the first space to drop a trailing title such as 'a.png "Logo"', and finally the
				// raw string.
				File imgFile = new File(mdFile.getParent(), URLUtil.decode(image));
				// 引用地址空格后可能带有描述，去掉这部分再找
				if (!imgFile.exists() && image.contains(" ")) {
					String path = image.substring(0, image.indexOf(" "));
					imgFile = new File(mdFile.getParent(), URLUtil.decode(path));
				}
				if (!imgFile.exists()) {
					imgFile = new File(mdFile.getParent(), image);
				}
				// 只能使用导入的目录下的文件
				if (StringUtils.startsWith(imgFile.getCanonicalPath(), tempPath)) {
					// Reached only when the resolved canonical path begins with the extraction
					// directory; directories and missing files are logged and give no bytes.
					if (imgFile.exists() && !imgFile.isDirectory()) {
						bytes = FileUtil.readBytes(imgFile);
					} else {
						logger.error("Image file not found: {}", imgFile.getCanonicalPath());
					}
				} else {
					logger.error("Image path is illegal: {}, {}", imgFile.getCanonicalPath(), tempPath);
				}
			}
			// Empty bytes, from a failed read or an empty response, are logged and give null.
			// After a successful upload the URL is cached under the exact reference string, so a
			// repeated reference is uploaded once per document.
			if (ArrayUtil.isNotEmpty(bytes)) {
				WikiPageFile wikiPageFile = new WikiPageFile();
				wikiPageFile.setSpaceId(wikiPage.getSpaceId());
				wikiPageFile.setPageId(wikiPage.getId());
				MultipartFile multipartFile = new InMemoryMultipartFile(originalFilename, bytes);
				ApiResult<UploadResult> fileResult = wikiFileService.uploadPageFile(FileCategory.PAGE_FILES, FileSource.ORIGINAL_FILES, wikiPageFile, multipartFile);
				if (!fileResult.isOk()) {
					logger.error("图片上传失败：{}", fileResult.getErrMsg());
					return null;
				}
				uploadMap.put(image, wikiPageFile.getFileUrl());
				return wikiPageFile.getFileUrl();
			} else {
				logger.error("Read image file failed: {}", image);
			}
		} catch (Exception e) {
			// Exceptions, network ones included, are logged and turned into null, so one bad image
			// does not fail the page import.
			logger.error("图片处理失败", e);
		}
		return null;
	}

	/**
	 * 导入文档结构（导入所有类型的文件）
	 */
	private ApiResult<WikiPage> importFileEntry(File file, WikiPage parentPage) {
		// Mirrors the archive structure for attachment imports: every directory becomes an
		// editor-type-0 page, even when empty, and every other file becomes an editor-type-5 page
		// named with its full file name. applyRepeatAction is not called on this path.
		if (isIgnoredFile(file)) {
			return ApiResult.ok();
		}
		if (file.isDirectory()) {
			// 文件夹递归
			WikiPage folderWikiPage = new WikiPage();
			folderWikiPage.setParentId(parentPage.getId());
			folderWikiPage.setSpaceId(parentPage.getSpaceId());
			folderWikiPage.setEditorType(0);
			folderWikiPage.setName(file.getName());
			// The folder is saved before its children so they can use its id as parent.
			ApiResult<WikiPage> apiResult = wikiPageWebService.savePage(folderWikiPage, "", "");
			if (!apiResult.isOk()) {
				return apiResult;
			}
			File[] files = file.listFiles();
			if (ArrayUtil.isEmpty(files)) {
				return apiResult;
			}
			for (File entry : files) {
				apiResult = importFileEntry(entry, folderWikiPage);
				if (!apiResult.isOk()) {
					return apiResult;
				}
			}
			return apiResult;
		} else {
			WikiPage wikiPage = new WikiPage();
			wikiPage.setParentId(parentPage.getId());
			wikiPage.setSpaceId(parentPage.getSpaceId());
			// 文件类型
			wikiPage.setEditorType(5);
			wikiPage.setName(file.getName());
			// The file is read fully into memory and wrapped as a multipart file so it goes
			// through the same upload path as a direct upload.
			byte[] bytes = FileUtil.readBytes(file);
			MultipartFile multipartFile = new InMemoryMultipartFile(file.getName(), bytes);
			ContentPreview contentPreview = uploadFileToPage(wikiPage, multipartFile);
			String content = contentPreview.getContent();
			String preview = contentPreview.getPreview();
			return wikiPageWebService.savePage(wikiPage, content, preview);
		}
	}

	/**
	 * 上传文件处理
	 */
	private ContentPreview uploadFileToPage(WikiPage wikiPage, MultipartFile multipartFile) {
		// Stores the uploaded bytes as the page's original file, optionally sends them to AI
		// search, and builds the page content as JSON describing the stored file. The stream is
		// read once into bytes, which are reused for the upload, AI sync, OCR and text extraction.
		String originalFileName = multipartFile.getOriginalFilename();
		String fileExt = StringUtils.defaultString(FileNameUtil.extName(originalFileName)).toLowerCase();
		ContentPreview contentPreview = new ContentPreview();
		// 文件保存
		byte[] bytes;
		try {
			bytes = IoUtil.readBytes(multipartFile.getInputStream());
		} catch (Exception e) {
			logger.error("读取文件流失败", e);
			throw new AssertionException(ErrorMessage.FILE_STREAM_READ_FAILED);
		}
		// The file record needs a page id, so a new page is saved empty first.
		if (wikiPage.getId() == null) {
			// 无id，先保存记录
			wikiPageWebService.savePage(wikiPage, "", "");
		}
		wikiPage.setSeqNo(null);
		WikiPageFile wikiPageFile = new WikiPageFile();
		wikiPageFile.setSpaceId(wikiPage.getSpaceId());
		wikiPageFile.setPageId(wikiPage.getId());
		MultipartFile newMultipartFile = new InMemoryMultipartFile(originalFileName, bytes);
		ApiResult<UploadResult> fileResult = wikiFileService.uploadPageFile(FileCategory.PAGE_FILES, FileSource.ORIGINAL_FILES, wikiPageFile, newMultipartFile);
		// A failed storage upload aborts the import with the storage error message.
		if (!fileResult.isOk()) {
			throw new AssertionException(fileResult.getErrMsg());
		}
		// Text files are re-encoded for AI sync: the charset is detected from the bytes and the
		// text is rewritten as UTF-8, e.g. a GBK .txt reaches AI search as UTF-8. Other files go
		// through unchanged and are described as UTF-8.
		byte[] toAiBytes = bytes;
		Charset charset = StandardCharsets.UTF_8;
		if (StringUtils.equalsAny(fileExt, FileTextExtractor.textFileSuffixs)) {
			charset = FileTextExtractor.getCharset(bytes);
			toAiBytes = new String(bytes, charset).getBytes(StandardCharsets.UTF_8);
		}
		// 同步到ai搜索
		WikiSpace wikiSpace = wikiSpaceService.getById(wikiPage.getSpaceId());
		if (Objects.equals(wikiSpace.getAiSyncEnable(), 1)) {
			aiSearchService.uploadFile(wikiPage.getId(), wikiSpace.getAiKbId(), wikiPage.getEditorType(), wikiPage.getName(), fileExt, toAiBytes);
		}
		// 文件解析处理
		if (specialFileHandler.isOcrSupported(fileExt)) {
			// 需要OCR的文件单独处理
			contentPreview.setPreview(null);
			// For OCR-capable extensions the preview stays null and the page and bytes are handed
			// to the OCR service; otherwise the preview is the extracted text, blank when
			// extraction is not supported.
			specialFileHandler.runOcr(wikiPage, fileExt, bytes);
		} else {
			// 其它文件，提取下文件中的文本
			contentPreview.setPreview(extractText(fileExt, bytes, charset));
		}
		// 构造文件信息作为文档内容
		UploadOriginFileVo uploadOriginFileVo = new UploadOriginFileVo();
		// The content is a JSON record of the stored file's id, URL and uuid, the charset used to
		// decode text, a generated key and, when present, the lower-case extension, which is also
		// copied to the page.
		uploadOriginFileVo.setFileId(wikiPageFile.getId());
		uploadOriginFileVo.setUrl(wikiPageFile.getFileUrl());
		uploadOriginFileVo.setFileUuid(wikiPageFile.getUuid());
		uploadOriginFileVo.setCharset(charset.name());
		uploadOriginFileVo.setKey(IdGenerator.generateKey());
		if (StringUtils.isNotBlank(fileExt)) {
			uploadOriginFileVo.setFileType(fileExt);
			wikiPage.setFileExtension(fileExt);
		}
		contentPreview.setContent(JSON.toJSONString(uploadOriginFileVo));
		return contentPreview;
	}
	
	/**
	 * excel文件解析
	 */
	private ContentPreview parseExcel(MultipartFile multipartFile) {
		// Reads the workbook with ExcelTextExtractor and stores the sheet list as JSON content;
		// when the extractor returns null both fields stay null and updateByUpload reports
		// unreadable content.
		InputStream inputStream = null;
		ContentPreview contentPreview = new ContentPreview();
		try {
			inputStream = multipartFile.getInputStream();
			List<ExcelSheet> excelSheetList = ExcelTextExtractor.analyzeExcel(inputStream);
			if (excelSheetList != null) {
				contentPreview.setContent(JSON.toJSONString(excelSheetList));
				// Preview: a row's non-blank cell texts joined by spaces, non-blank rows joined by
				// newlines, sheets joined by newlines; e.g. cells 'A', '', 'B' give 'A B'. Rows
				// that are not ExcelRow instances contribute nothing.
				contentPreview.setPreview(excelSheetList.stream().map(e -> e.getRows().values().stream().map(r -> {
					if (r instanceof ExcelRow) {
						return ((ExcelRow) r).getCells().values().stream().map(ExcelCell::getText).filter(StringUtils::isNotBlank).collect(Collectors.joining(" "));
					}
					return "";
				}).filter(StringUtils::isNotBlank).collect(Collectors.joining("\n"))).collect(Collectors.joining("\n")));
			}
		} catch (Exception e) {
			logger.error("读取Excel文件失败", e);
			throw new AssertionException(ErrorMessage.EXCEL_FILE_READ_FAILED);
		} finally {
			IoUtil.close(inputStream);
		}
		return contentPreview;
	}

	/**
	 * excel文件解析（包含绘图），Univer的Excel文件
	 * @param page
	 * @param file
	 */
	private ContentPreview parseExcelWithDrawings(WikiPage page, MultipartFile file) {
		// Drawings are uploaded as files of this page, so a page without an id is saved first.
		if(page.getId() == null){
			// 无id，先保存记录
			wikiPageWebService.savePage(page, "", "");
		}
		InputStream inputStream = null;
		ContentPreview contentPreview = new ContentPreview();
		try {
			inputStream = file.getInputStream();
			// The Univer workbook model is kept whole; only the drawing plugin resource is
			// rewritten so embedded images become uploaded URLs.
			WorkbookData workbookData = UniverExcelConverter.readWorkbook(inputStream);
			// 处理下绘图对象的base64数据
			if (workbookData.getResources() != null) {
				ResourceData resourceData = workbookData.getResources().stream().filter(m -> Objects.equals(m.getName(), "SHEET_DRAWING_PLUGIN")).findFirst().orElse(null);
				if (resourceData != null) {
					String pluginDataStr = resourceData.getData();
					if (StringUtils.isNotBlank(pluginDataStr)) {
						try {
							// The plugin data is a JSON map of DrawingData, kept in order by
							// LinkedHashMap, each holding drawing items keyed by string.
							Map<String, DrawingData> pluginDataMap = JSON.parseObject(pluginDataStr, new TypeReference<LinkedHashMap<String, DrawingData>>() {
							});
							for (DrawingData pluginData : pluginDataMap.values()) {
								Map<String, DrawingItemData> item = pluginData.getData();
								for (DrawingItemData drawingItemData : item.values()) {
									String originalFilename = "image.png";
									byte[] bytes = null;
									String source = drawingItemData.getSource();
									// For a data URI the payload after 'base64,' (7 characters) is
									// decoded and the name comes from the MIME type:
									// 'data:image/jpeg;base64,...' gives 'image/jpeg', split into
									// 'image' and 'jpeg', so 'image.jpeg'. Otherwise 'image.png'
									// is kept.
									if (StringUtils.startsWith(source, "data:") && source.contains("base64,")) {
										bytes = Base64.decode(source.substring(source.indexOf("base64,") + 7));
										String[] split = source.substring(5, source.indexOf(";")).split("/");
										 if (split.length == 2) {
											String extName = split[1];
											if (StringUtils.isNotBlank(extName)) {
												originalFilename = "image." + extName;
											}
										}
									}
									MultipartFile multipartFile = new InMemoryMultipartFile(originalFilename, bytes);
									WikiPageFile wikiPageFile = new WikiPageFile();
									wikiPageFile.setSpaceId(page.getSpaceId());
									wikiPageFile.setPageId(page.getId());
									ApiResult<UploadResult> fileResult = wikiFileService.uploadPageFile(FileCategory.PAGE_FILES, FileSource.PASTE_FILES, wikiPageFile, multipartFile);
									// When the upload fails the item keeps its original source.
									if (!fileResult.isOk()) {
										continue;
									}
									// A successful upload switches the item to a URL source
									// pointing at the stored file.
									drawingItemData.setSource(wikiPageFile.getFileUrl());
									drawingItemData.setImageSourceType("URL");
								}
							}
							// The rewritten map replaces the resource data only after every item
							// is processed; if anything throws, the error is logged and the
							// original resource string stays in the workbook.
							resourceData.setData(JSON.toJSONString(pluginDataMap));
						} catch (Exception e) {
							logger.error("Read drawing plugin data failed: {}", e.getMessage());
						}
					}
				}
			}
			contentPreview.setContent(JSON.toJSONString(workbookData));
			contentPreview.setPreview(UniverExcelConverter.readTextContent(workbookData));
		} catch (Exception e) {
			logger.error("读取Excel文件失败", e);
			throw new AssertionException(ErrorMessage.EXCEL_FILE_READ_FAILED);
		} finally {
			IoUtil.close(inputStream);
		}
		return contentPreview;
	}

	/**
	 * docx文件解析
	 * @param page  文档页
	 * @param file  文件
	 */
	private ContentPreview parseWordDocx(WikiPage page, MultipartFile file) {
		ContentPreview contentPreview = new ContentPreview();
		// Images are uploaded as files of this page, so a page without an id is saved first.
		if(page.getId() == null){
			// 无id，先保存记录
			wikiPageWebService.savePage(page, "", "");
		}
		InputStream inputStream = null;
		// Per-call temp directory where docx4j writes extracted images; it is deleted in the
		// finally block.
		String path = new File(SystemPropsUtil.get("java.io.tmpdir"), IdUtil.simpleUUID()).getPath();
		try {
			inputStream = file.getInputStream();
			String imagesPath = "./aibp-doc-file";
			WordprocessingMLPackage wordMLPackage = WordprocessingMLPackage.load(inputStream);
			FastByteArrayOutputStream bos = new FastByteArrayOutputStream();
			Docx4J.toHTML(wordMLPackage, path, imagesPath, bos);
			org.jsoup.nodes.Document doc = Jsoup.parse(StringUtils.defaultString(FileTextExtractor.getText(bos.toByteArray())));
			// Headings marked with the classes Heading1 to Heading6 become real h1 to h6 elements
			// holding only the heading's text; substring(7) drops 'Heading', e.g. 'Heading3' gives
			// '3' and an h3.
			Elements headings = doc.select(".Heading1,.Heading2,.Heading3,.Heading4,.Heading5,.Heading6");
			for (Element heading : headings) {
				String level = heading.classNames().stream().filter(m -> m.startsWith("Heading")).findAny().orElse("Heading1").substring(7);
				Element replacedHeading = new org.jsoup.nodes.Element("h" + level);
				replacedHeading.text(heading.text());
				heading.replaceWith(replacedHeading);
			}
			doc.outputSettings().syntax(org.jsoup.nodes.Document.OutputSettings.Syntax.xml).escapeMode(Entities.EscapeMode.xhtml);
			// The body is serialized as XHTML, and the two placeholder comments are removed from
			// it.
			String html = doc.body().html().replace("<!-- userBodyTop goes here -->", "").replace("<!-- userBodyTail goes here -->", "").trim();
			// Every file under the temp directory is treated as an image; a failed upload leaves
			// its reference in the HTML unchanged.
			List<File> fileList = FileUtil.loopFiles(path);
			for (File file1 : fileList) {
				byte[] imageBytes = FileUtil.readBytes(file1);
				MultipartFile imageFile = new InMemoryMultipartFile(file1.getName(), imageBytes);
				WikiPageFile wikiPageFile = new WikiPageFile();
				wikiPageFile.setSpaceId(page.getSpaceId());
				wikiPageFile.setPageId(page.getId());
				ApiResult<UploadResult> fileResult = wikiFileService.uploadPageFile(FileCategory.PAGE_FILES, FileSource.PASTE_FILES, wikiPageFile, imageFile);
				if (!fileResult.isOk()) {
					continue;
				}
				html = StringUtils.replace(html, imagesPath + "/" + file1.getName(), wikiPageFile.getFileUrl());
			}
			// The preview is the body text after the heading replacement.
			String text = doc.body().text();
			contentPreview.setContent(StringUtils.trim(html));
			contentPreview.setPreview(StringUtils.trim(text));
		} catch (Exception e) {
			logger.error("读取Word文件失败", e);
			throw new AssertionException(ErrorMessage.WORD_FILE_READ_FAILED);
		} finally {
			IoUtil.close(inputStream);
			// 删除文件夹
			try {
				FileUtil.del(path);
			} catch (Exception ignored) {
			}
		}
		return contentPreview;
	}

	/**
	 * pdf文件解析
	 */
	private ContentPreview parsePdf(WikiPage page, MultipartFile multipartFile) {
		// Builds HTML content page by page: each page's text followed by <br/>, then every image
		// XObject listed directly in that page's resources, converted to JPEG, uploaded and
		// appended as an img tag.
		InputStream inputStream = null;
		PDDocument document = null;
		ContentPreview contentPreview = new ContentPreview();
		StringBuilder sb = new StringBuilder();
		try {
			// Images are stored as files of this page, so it is saved first when it has no id.
			if(page.getId() == null){
				// 无id，先保存记录
				wikiPageWebService.savePage(page, "", "");
			}
			inputStream = multipartFile.getInputStream();
			document = PDDocument.load(inputStream);
			PDFTextStripper stripper = new PDFTextStripper();
			// 获取页码
			int numberOfPages = document.getNumberOfPages();
			// Pages are 1-based for PDFTextStripper but 0-based for getPage, hence i - 1 below.
			for (int i = 1; i <= numberOfPages; i++) {
				//设置从第几页开始
				stripper.setStartPage(i);
				//设置结束页,设置的页数应该大于或者等于开始页
				stripper.setEndPage(i);
				String text = stripper.getText(document);
				sb.append(text).append("<br/>");
				PDPage pdPage = document.getPage(i - 1);
				PDResources pdResources = pdPage.getResources();
				if (pdResources != null) {
					// 遍历PDF文档中的图片资源
					Iterable<COSName> imageList = pdResources.getXObjectNames();
					for (COSName cosName : imageList) {
						PDXObject pdxObject = pdResources.getXObject(cosName);
						// Only image XObjects are handled; forms and other XObjects, and images
						// nested inside them, are skipped.
						if (pdxObject instanceof PDImageXObject) {
							PDStream pdStream = pdxObject.getStream();
							BufferedImage image = new PDImageXObject(pdStream, pdResources).getImage();

							// Every image is re-encoded as JPEG under the same name
							// 'pdf-import-img.jpeg'; a failed upload just omits that image.
							byte[] imageBytes = ImgUtil.toBytes(image, "jpeg");
							MultipartFile imageFile = new InMemoryMultipartFile("pdf-import-img.jpeg", imageBytes);
							WikiPageFile wikiPageFile = new WikiPageFile();
							wikiPageFile.setSpaceId(page.getSpaceId());
							wikiPageFile.setPageId(page.getId());
							ApiResult<UploadResult> fileResult = wikiFileService.uploadPageFile(FileCategory.PAGE_FILES, FileSource.PASTE_FILES, wikiPageFile, imageFile);
							if (!fileResult.isOk()) {
								continue;
							}
							String url = wikiPageFile.getFileUrl();
							sb.append("<img src=\"").append(url).append("\" /><br/>");
						}
					}
				}
			}
			contentPreview.setContent(sb.toString());
			contentPreview.setPreview(stripper.getText(document));
		} catch (Exception e) {
			logger.error("读取PDF文件失败", e);
			throw new AssertionException(ErrorMessage.PDF_FILE_READ_FAILED);
		} finally {
			// The document is closed even when parsing fails.
			IoUtil.close(inputStream);
			IoUtil.close(document);
		}
		return contentPreview;
	}
	
	/**
	 * 导入空间文档
	 * @return 结果
	 */
	public Result<Object> importSpaceDoc(SpaceIdParam spaceIdParam, MultipartFile uploadFile) {
		// Rebuilds a space from an exported zip: libs/data.js holds the page tree and previews,
		// and page content refers to other files in the archive.
		WikiSpace wikiSpace = wikiSpaceService.getById(spaceIdParam.getSpaceId());
		// Import is refused unless UserDataAuthService.canViewData approves the current user for
		// this space and its creator.
		boolean canManageData = userDataAuthService.canViewData(wikiSpace.getId(), wikiSpace.getCreateUserId());
		if (!canManageData) {
			return ApiResult.warn(ErrorMessage.ONLY_ADMIN_CAN_IMPORT_SPACE_DOCS);
		}
		String split = File.separator;
		File tempFile = new File(SystemPropsUtil.get("java.io.tmpdir"), IdUtil.simpleUUID());
		String dirPath = tempFile.getPath();
		InputStream is = null;
		try {
			// The extension must be exactly 'zip'; the archive is then extracted with GBK file
			// names only.
			if (!Objects.equals(FileUtil.extName(uploadFile.getOriginalFilename()), "zip")) {
				return ApiResult.warn(ErrorMessage.ONLY_SUPPORT_ZIP_FROM_SYSTEM);
			}
			is = uploadFile.getInputStream();
			ZipUtil.unzip(is, tempFile, Charset.forName("GBK"));
			// data.js must exist at libs/data.js under the archive root.
			String dataPath = (dirPath + split + "libs" + split + "data.js");
			if (!FileUtil.exist(dataPath)) {
				return ApiResult.warn(ErrorMessage.DATA_FILE_NOT_FOUND);
			}
			String content = FileUtil.readString(dataPath, StandardCharsets.UTF_8);
			// Everything before the first '{' is dropped so the rest can be parsed as
			// ExportSpaceDocVo JSON.
			int from = content.indexOf("{");
			// After parsing, previews are keyed by page id (duplicate ids make Collectors.toMap
			// throw and fail the import) and the tree is imported from the root with a null
			// parent.
			ExportSpaceDocVo exportSpaceDocVo = JSON.parseObject(content.substring(from), ExportSpaceDocVo.class);
			// 先转成map方便后续查询，查询完就移除
			Map<Long, PreviewInfo> previewMap = exportSpaceDocVo.getPreview().stream().collect(Collectors.toMap(PreviewInfo::getId, Function.identity()));
			// 导入文档树
			importDocTree(spaceIdParam.getSpaceId(), exportSpaceDocVo.getTree(), previewMap, dirPath, null);
		} catch (Exception e) {
			// Any failure, including AssertionException from importDocTree, becomes a warning
			// carrying the exception message; pages saved before the failure are not removed here.
			logger.error("导入空间失败", e);
			return ApiResult.warn(ErrorMessage.SPACE_IMPORT_FAILED, e.getMessage());
		} finally {
			IoUtil.close(is);
			try {
				// The extraction directory is always deleted; errors while deleting are ignored.
				FileUtil.del(tempFile);
			} catch (Exception ignored) {
			}
		}
		return ApiResult.ok();
	}
	
	/**
	 * Depth-first import: each node is saved before its children so their parentId can be the new
	 * page's id. A node's preview is removed from the map when used, so each preview is consumed
	 * once; nodes without one get an empty preview.
	 */
	private void importDocTree(Long spaceId, List<TreeInfo> treeList, Map<Long, PreviewInfo> previewMap, String dirPath, Long parentId) {
		if (CollectionUtils.isEmpty(treeList)) {
			return;
		}
		for (TreeInfo treeNode : treeList) {
			PreviewInfo treePreview = previewMap.remove(treeNode.getId());
			WikiPage wikipage = new WikiPage();
			wikipage.setSpaceId(spaceId);
			wikipage.setEditorType(treeNode.getEditorType());
			wikipage.setName(treeNode.getName());
			wikipage.setParentId(parentId);
			String content = treeNode.getContent();
			String preview = treePreview == null ? "" : treePreview.getPreview();
			ApiResult<WikiPage> apiResult = wikiPageWebService.savePage(wikipage, content, preview);
			// A failed save aborts the whole import with an exception, leaving pages already
			// imported in place.
			if (!apiResult.isOk()) {
				throw new AssertionException(ErrorMessage.IMPORT_SPACE_DOCS_FAILED, apiResult.getErrMsg());
			}
			// Image references from img tags and Markdown images are collected into one map, so a
			// path used in both forms is uploaded once; the page is saved again only when at least
			// one upload succeeded.
			if (StringUtils.isNotBlank(content)) {
				// 上传图片替换下
				Map<String, String> uploadMap = new HashMap<>();
				// html处理图片
				Pattern pattern = Pattern.compile("<img[^>]+src\\s*=\\s*['\"]([^'\"]+)['\"][^>]*>");
				// Example: '<img src="./files/a.png">' captures './files/a.png'.
				uploadReferencedImages(uploadMap, pattern, content, dirPath, wikipage);
				// markdown处理图片
				pattern = Pattern.compile("!\\[[^\\]]*\\]\\(([^\\)]+)\\)");
				uploadReferencedImages(uploadMap, pattern, content, dirPath, wikipage);
				if (MapUtils.isNotEmpty(uploadMap)) {
					for (Map.Entry<String, String> entry : uploadMap.entrySet()) {
						content = content.replace(entry.getKey(), entry.getValue());
					}
					wikiPageWebService.savePage(wikipage, content, preview);
				}
			}
			if (CollectionUtils.isNotEmpty(treeNode.getChildren()) ) {
				importDocTree(spaceId, treeNode.getChildren(), previewMap, dirPath, wikipage.getId());
			}
		}
	}
	
	/**
	 * Uploads each captured reference that starts with '.' and is not yet in uploadMap, mapping it
	 * to the stored file's URL; other references, such as absolute URLs, are left as they are.
	 */
	private void uploadReferencedImages(Map<String, String> uploadMap, Pattern pattern, String content, String dirPath, WikiPage wikipage) {
		Matcher matcher = pattern.matcher(content);
		while (matcher.find()) {
			String img = matcher.group(1);
			if (!StringUtils.isBlank(img) && img.startsWith(".") && !uploadMap.containsKey(img)) {
				try {
					WikiPageFile wikiPageFile = new WikiPageFile();
					wikiPageFile.setSpaceId(wikipage.getSpaceId());
					wikiPageFile.setPageId(wikipage.getId());
					// The leading dot is dropped and slashes become the platform separator:
					// './files/a.png' becomes dirPath + '/files/a.png'. A path whose canonical
					// form falls outside the extraction directory is skipped.
					final String path = dirPath + img.substring(1).replace("/", File.separator);
					// 只能使用导入的目录下的文件
					if (!new File(path).getCanonicalPath().startsWith(new File(dirPath).getCanonicalPath() + File.separator)) {
						continue;
					}
					// The upload is named 'upload' plus the original extension, or 'upload.png'
					// when there is none.
					String name = FileUtil.extName(path);
					name = "upload" + (StringUtils.isBlank(name) ? ".png" : "." + name);
					final MultipartFile multipartFile = new InMemoryMultipartFile(name, FileUtil.readBytes(path));
					ApiResult<UploadResult> fileResult = wikiFileService.uploadPageFile(FileCategory.PAGE_FILES, FileSource.PASTE_FILES, wikiPageFile, multipartFile);
					if (!fileResult.isOk()) {
						continue;
					}
					uploadMap.put(img, wikiPageFile.getFileUrl());
				} catch (Exception e) {
					// A missing file or upload error is logged and that reference is left
					// unchanged.
					logger.error("上传图片失败", e);
				}
			}
		}
	}
}
