/*
 * Exposes file endpoints under /doc-wiki/page/file for deleting and listing page or space files,
 * several upload variants and a storage preview link. Every handler except getPreviewUrl forwards
 * to the injected WikiPageFileUploadController and returns its value as it comes. getPreviewUrl
 * calls AliyunOssStorage directly. Upload handlers read the file from a multipart part named
 * "files", which is required everywhere except spaceBackgroundFilesUpload. Return shapes differ:
 * some handlers return the service's Map unchanged rather than a Result.
 */
package com.telrevel.doc.controller;

import com.telrevel.doc.data.repository.manage.entity.WikiPageFile;
import com.telrevel.doc.data.repository.manage.entity.WikiSpaceBackground;
import com.telrevel.doc.x.annotation.Permission;
import com.telrevel.doc.x.result.Result;
import com.telrevel.doc.param.WikiSpaceFileDeleteParam;
import com.telrevel.doc.param.WikiSpaceFileListParam;
import com.telrevel.doc.storage.AliyunOssStorage;
import com.telrevel.doc.vo.FileUploadResult;
import com.telrevel.doc.api.vo.WikiPageFileVo;
import com.telrevel.doc.upload.WikiPageFileUploadController;

import java.util.List;
import java.util.Map;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;

/**
 * 空间文件管理
 *
 */
@Permission
@RestController
@RequestMapping("/doc-wiki/page/file")
public class WikiPageFileController {

	private static Logger logger = LoggerFactory.getLogger(WikiPageFileController.class);

	/**
	 * A bean of type WikiPageFileUploadController that handles every call here except
	 * getPreviewUrl.
	 */
	@Resource
	WikiPageFileUploadController wikiPageFileWebService;
	/**
	 * Used only by getPreviewUrl.
	 */
	@Resource
	AliyunOssStorage aliyunOssUpload;

	@PostMapping("/delete")
	public Result<Object> delete(WikiPageFile query) {
		return wikiPageFileWebService.delete(query);
	}

	@PostMapping("/manage/list")
	public Result<List<WikiPageFileVo>> manageList(WikiSpaceFileListParam param) {
		return wikiPageFileWebService.manageList(param);
	}

	@PostMapping("/manage/delete")
	public Result<String> manageDelete(WikiSpaceFileDeleteParam param) {
		return wikiPageFileWebService.manageDelete(param);
	}

	@PostMapping(value = "/richEditor/upload")
	public Map<String, Object> richEditorUpload(WikiPageFile wikiPageFile, @RequestParam("files") MultipartFile file) {
		// The returned Map is serialized as-is, so this response does not follow the Result shape
		// used by the delete and list endpoints.
		return wikiPageFileWebService.richEditorUpload(wikiPageFile, file);
	}

	@PostMapping(value = "/integrate/upload")
	public Result<FileUploadResult> integrateUpload(WikiPageFile wikiPageFile, @RequestParam("files") MultipartFile file) {
		return wikiPageFileWebService.integrateUpload(wikiPageFile, file);
	}

	@PostMapping(value = "/aiApp/upload")
	public Map<String, Object> aiAppUpload(WikiPageFile wikiPageFile, @RequestParam("files") MultipartFile file) {
		return wikiPageFileWebService.aiAppUpload(wikiPageFile, file);
	}

	/**
	 * This handler and the three below it carry a SYSTEM_MANAGE role in addition to the
	 * class-level Permission annotation.
	 */
	@Permission(role = "SYSTEM_MANAGE")
	@PostMapping(value = "/attachMenu/upload")
	public Map<String, Object> attachMenuUpload(@RequestParam("files") MultipartFile file) {
		// A fresh empty WikiPageFile is built here instead of being bound, so any page-file fields
		// sent with the request are not passed on.
		WikiPageFile wikiPageFile = new WikiPageFile();
		return wikiPageFileWebService.attachMenuUpload(wikiPageFile, file);
	}

	@Permission(role = "SYSTEM_MANAGE")
	@PostMapping(value = "/system/upload")
	public Map<String, Object> systemUpload(@RequestParam("files") MultipartFile file) {
		return wikiPageFileWebService.systemUpload(file);
	}

	@Permission(role = "SYSTEM_MANAGE")
	@PostMapping(value = "/ocrLib/upload")
	public Result ocrLibUpload(@RequestParam("files") MultipartFile file) {
		return wikiPageFileWebService.ocrLibUpload(file);
	}

	@Permission(role = "SYSTEM_MANAGE")
	@PostMapping(value = "/spaceBackgroundFiles/upload")
	public Result spaceBackgroundFilesUpload(WikiSpaceBackground wikiSpaceBackground, @RequestParam(name = "files", required = false) MultipartFile file) {
		return wikiPageFileWebService.spaceBackgroundFilesUpload(wikiSpaceBackground, file);
	}

	@PostMapping(value = "/upload")
	public Result upload(WikiPageFile wikiPageFile, @RequestParam("files") MultipartFile file) {
		return wikiPageFileWebService.upload(wikiPageFile, file);
	}

	@PostMapping(value = "/spaceFiles/upload")
	public Result spaceFilesUpload(WikiPageFile wikiPageFile, @RequestParam("files") MultipartFile file) {
		return wikiPageFileWebService.spaceFilesUpload(wikiPageFile, file);
	}

	@PostMapping(value = "/aliyunOss/getPreviewUrl")
	public Result getPreviewUrl(WikiPageFile wikiPageFile) {
		// Only fileUrl and objectPath are read from the bound entity. Either one is null if the
		// request did not send it.
		return aliyunOssUpload.getPreviewUrl(wikiPageFile.getFileUrl(), wikiPageFile.getObjectPath());
	}

}
