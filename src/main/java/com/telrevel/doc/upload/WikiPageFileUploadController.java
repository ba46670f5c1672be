/*
 * Receives uploaded files for wiki pages, spaces, space backgrounds, collections and a few general
 * categories, and also lists, soft-deletes and purges space files. Each upload method first
 * resolves a permission path where it has one. Page-level methods go page → space → canAccessData;
 * space-level methods go space → canViewData. Each then hands the file to
 * WikiPageFileManager.uploadPageFile with a FileCategory, and reads the stored URL back from the
 * same WikiPageFile object it passed in. Results come back either as ApiResult objects or as
 * errno/data/message maps built by buildResponse. The last method unpacks an OCR language zip into
 * a tessdata directory beside the running application.
 */
package com.telrevel.doc.upload;

import cn.hutool.core.io.IoUtil;
import cn.hutool.core.util.ZipUtil;

import com.alibaba.fastjson2.JSONObject;
import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.core.metadata.IPage;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;
import com.telrevel.doc.data.repository.manage.entity.WikiIntegrate;
import com.telrevel.doc.data.repository.manage.entity.WikiPage;
import com.telrevel.doc.data.repository.manage.entity.WikiPageFile;
import com.telrevel.doc.data.repository.manage.entity.WikiSpace;
import com.telrevel.doc.data.repository.manage.entity.WikiSpaceBackground;
import com.telrevel.doc.vo.FileUploadResult;
import com.telrevel.doc.enums.ErrorMessage;
import com.telrevel.doc.enums.FileCategory;
import com.telrevel.doc.enums.FileSource;
import com.telrevel.doc.x.assertion.AssertionException;
import com.telrevel.doc.commerce.WikiNotifyType;
import com.telrevel.doc.param.WikiSpaceFileDeleteParam;
import com.telrevel.doc.param.WikiSpaceFileListParam;
import com.telrevel.doc.x.result.ApiResult;
import com.telrevel.doc.x.result.Result;
import com.telrevel.doc.service.UserDataAuthService;
import com.telrevel.doc.service.UserMessageService;
import com.telrevel.doc.service.WikiIntegrateManager;
import com.telrevel.doc.service.WikiPageFileManager;
import com.telrevel.doc.service.WikiPageManager;
import com.telrevel.doc.service.WikiSpaceBackgroundManager;
import com.telrevel.doc.service.WikiSpaceManager;
import com.telrevel.doc.storage.InMemoryMultipartFile;
import com.telrevel.doc.storage.StorageRouter;
import com.telrevel.doc.user.DocUserDetails;
import com.telrevel.doc.user.UserContext;
import com.telrevel.doc.util.ImageHelper;
import com.telrevel.doc.api.vo.WikiPageFileVo;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Resource;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.system.ApplicationHome;
import org.springframework.stereotype.Service;
import org.springframework.web.multipart.MultipartFile;

@Service
public class WikiPageFileUploadController {
	/**
	 * Shared by the read failures in the space uploads, the per-file failures in manageDelete and
	 * the stream failure in ocrLibUpload.
	 */
	private static Logger logger = LoggerFactory.getLogger(WikiPageFileUploadController.class);

	@Resource
	WikiPageFileManager wikiPageFileService;
	@Resource
	WikiSpaceManager wikiSpaceService;
	@Resource
	WikiIntegrateManager wikiIntegrateService;
	@Resource
	WikiPageManager wikiPageService;
	@Resource
	UserMessageService userMessageService;
	@Resource
	UserDataAuthService userDataAuthService;
	@Resource
	WikiSpaceBackgroundManager wikiSpaceBackgroundService;

	/**
	 * 删除文件
	 *
	 * @param wikiPageFile 文件对象
	 * @return 删除结果
	 */
	public Result<Object> delete(WikiPageFile wikiPageFile) {
		// The current user supplies the update user id and name written with the soft delete.
		DocUserDetails userDetails = UserContext.getCurrentUser();
		Long fileId = wikiPageFile.getId();
		// A null or non-positive id is rejected with ATTACHMENT_TO_DELETE_REQUIRED before any
		// database lookup happens.
		if (fileId != null && fileId > 0) {
			//检查权限，是否有权限删除
			WikiPageFile dbWikiPageFile = wikiPageFileService.getById(wikiPageFile.getId());
			// Permission is checked through the file's page and then its space, because
			// canAccessData needs the space id, the page id and the space creator.
			WikiPage wikiPage = wikiPageService.getById(dbWikiPageFile.getPageId());
			WikiSpace wikiSpace = wikiSpaceService.getById(wikiPage.getSpaceId());
			if (userDataAuthService.canAccessData(wikiSpace.getId(), wikiPage.getId(),
					wikiSpace.getCreateUserId())) {
				// A fresh object carrying only the id and the changed fields, so the update writes
				// just those columns under MyBatis-Plus's default handling of null fields. delFlag
				// 1 keeps the row, which manageList can still show and manageDelete can later
				// raise to 2.
				WikiPageFile updateData = new WikiPageFile();
				updateData.setId(dbWikiPageFile.getId());
				updateData.setDelFlag(1);
				updateData.setUpdateUserId(userDetails.getUserId());
				updateData.setUpdateUserName(userDetails.getUsername());
				updateData.setUpdateTime(new Date());
				wikiPageFileService.updateById(updateData);
				// Page users are notified only after the row has been updated.
				userMessageService.notifyWikiPageUsers(wikiPage, WikiNotifyType.WIKI_PAGE_FILE_DEL);
			} else {
				return ApiResult.warn(ErrorMessage.NO_PERMISSION_TO_DELETE_ARTICLE_ATTACHMENT);
			}
		} else {
			return ApiResult.warn(ErrorMessage.ATTACHMENT_TO_DELETE_REQUIRED);
		}
		return ApiResult.ok();
	}

	/**
	 * 富文本编辑器图片上传接口
	 *
	 * @param wikiPageFile 文件对象
	 * @param file         上传文件
	 * @return 上传结果
	 */
	public Map<String, Object> richEditorUpload(WikiPageFile wikiPageFile, MultipartFile file) {
		// Failures here are reported as errno 1 maps rather than ApiResult, matching the map shape
		// this method returns on success.
		if (wikiPageFile.getPageId() == null) {
			return buildResponse(1, "必须指定所属页面ID", null);
		}
		// 当前不支持富文本编辑器图片未保存页面上传文件
		WikiPage wikiPage = wikiPageService.getById(wikiPageFile.getPageId());
		WikiSpace wikiSpace = wikiSpaceService.getById(wikiPage.getSpaceId());
		if (!userDataAuthService.canAccessData(wikiSpace.getId(), wikiPage.getId(),
				wikiSpace.getCreateUserId())) {
			return buildResponse(1, "您没有上传该文章图片的权限", null);
		}
		// The space id is taken from the loaded page, so the stored record follows the page's
		// space whatever the caller sent.
		wikiPageFile.setSpaceId(wikiPage.getSpaceId());
		// The processed image replaces the parameter, so the upload and the name in the response
		// both use the processed file.
		file = ImageHelper.compressAndPressTextImage(file);
		// PASTE_FILES marks editor images, while upload uses UPLOAD_FILES for the same PAGE_FILES
		// category.
		ApiResult result = wikiPageFileService.uploadPageFile(FileCategory.PAGE_FILES, FileSource.PASTE_FILES,
				wikiPageFile, file);
		if (result.isOk()) {
			JSONObject data = new JSONObject();
			data.fluentPut("url", wikiPageFile.getFileUrl());
			data.fluentPut("name", file.getOriginalFilename());
			return buildResponse(0, "上传成功", data);
		} else {
			return buildResponse(1, result.getErrMsg(), null);
		}
	}

	/**
	 * errno 0 means success and 1 means failure. data is null on every failure path in this class.
	 */
	private Map<String, Object> buildResponse(Integer code, String msg, Object data) {
		Map<String, Object> resMap = new HashMap<>();
		resMap.put("errno", code);
		resMap.put("data", data);
		resMap.put("message", msg);
		return resMap;
	}

	public Result upload(WikiPageFile wikiPageFile, MultipartFile file) {
		UserContext.getCurrentUser();
		Long pageId = wikiPageFile.getPageId();
		// Only a positive page id proceeds; otherwise the result is
		// DOCUMENT_FOR_ATTACHMENT_NOT_SPECIFIED.
		if (pageId != null && pageId > 0) {
			WikiPage wikiPage = wikiPageService.getById(pageId);
			WikiSpace wikiSpace = wikiSpaceService.getById(wikiPage.getSpaceId());
			wikiPageFile.setSpaceId(wikiPage.getSpaceId());
			if (!userDataAuthService.canAccessData(wikiSpace.getId(), wikiPage.getId(),
					wikiSpace.getCreateUserId())) {
				return ApiResult.warn(ErrorMessage.NO_PERMISSION_TO_UPLOAD_ARTICLE_ATTACHMENT);
			}
			wikiPageFile.setSpaceId(wikiPage.getSpaceId());
			ApiResult result = wikiPageFileService.uploadPageFile(FileCategory.PAGE_FILES, FileSource.UPLOAD_FILES, wikiPageFile, file);
			if (!result.isOk()) {
				return ApiResult.warn(result.getErrMsg());
			}
			// Page users are notified only when the upload succeeded; a failed upload returns its
			// error message first.
			userMessageService.notifyWikiPageUsers(wikiPage, WikiNotifyType.WIKI_PAGE_UPLOAD);
			// The view object is built from wikiPageFile after uploadPageFile has worked on it, so
			// it carries the stored file data.
			return ApiResult.ok(new WikiPageFileVo(wikiPageFile));
		} else {
			return ApiResult.warn(ErrorMessage.DOCUMENT_FOR_ATTACHMENT_NOT_SPECIFIED);
		}
	}

	/**
	 * Space files have no page, so the check is space-level canViewData rather than canAccessData.
	 */
	public Result spaceFilesUpload(WikiPageFile wikiPageFile, MultipartFile file) {
		WikiSpace wikiSpace = wikiSpaceService.getById(wikiPageFile.getSpaceId());
		if (!userDataAuthService.canViewData(wikiSpace.getId(), wikiSpace.getCreateUserId())) {
			return ApiResult.warn(ErrorMessage.NO_PERMISSION_TO_UPLOAD_SPACE_FILES);
		}
		wikiPageFile.setSpaceId(wikiSpace.getId());
		byte[] bytes;
		try {
			// The content is read into memory once so the same bytes feed both the upload, through
			// InMemoryMultipartFile, and the darkness check below.
			bytes = IoUtil.readBytes(file.getInputStream());
		} catch (Exception e) {
			logger.error("读取文件失败", e);
			return ApiResult.warn(ErrorMessage.FILE_READ_FAILED, e.getMessage());
		}
		InMemoryMultipartFile memoryFile = new InMemoryMultipartFile(file.getOriginalFilename(), bytes);
		ApiResult result = wikiPageFileService.uploadPageFile(FileCategory.SPACE_FILES, null, wikiPageFile, memoryFile);
		if (!result.isOk()) {
			return ApiResult.warn(result.getErrMsg());
		}
		WikiPageFileVo wikiPageFileVo = new WikiPageFileVo(wikiPageFile);
		// 自动识别颜色(主要判断是深色还是浅色背景)
		wikiPageFileVo.setCoverColorType(ImageHelper.isDark(bytes) ? 1 : 2);
		return ApiResult.ok(wikiPageFileVo);
	}

	public Result spaceBackgroundFilesUpload(WikiSpaceBackground wikiSpaceBackground, MultipartFile file) {
		// 上传背景图
		if (Objects.equals(wikiSpaceBackground.getConfigType(), 1)) {
			// With configType 1 and no file, nothing is uploaded and colorType stays as sent, but
			// the background is still saved below.
			if (file != null) {
				byte[] bytes;
				try {
					bytes = IoUtil.readBytes(file.getInputStream());
				} catch (Exception e) {
					logger.error("读取文件失败", e);
					return ApiResult.warn(ErrorMessage.FILE_READ_FAILED, e.getMessage());
				}
				InMemoryMultipartFile memoryFile = new InMemoryMultipartFile(file.getOriginalFilename(), bytes);
				// An empty holder used only to receive the stored URL, which becomes the
				// background value.
				WikiPageFile fileResult = new WikiPageFile();
				ApiResult result = wikiPageFileService.uploadPageFile(FileCategory.SPACE_BACKGROUND_FILES, null, fileResult, memoryFile);
				if (!result.isOk()) {
					return ApiResult.warn(result.getErrMsg());
				}
				wikiSpaceBackground.setColorType(ImageHelper.isDark(bytes) ? 1 : 2);
				wikiSpaceBackground.setBackground(fileResult.getFileUrl());
			}
		} else if (Objects.equals(wikiSpaceBackground.getConfigType(), 2)) {
			wikiSpaceBackground.setColorType(ImageHelper.isDark(wikiSpaceBackground.getBackground()) ? 1 : 2);
		} else if (Objects.equals(wikiSpaceBackground.getConfigType(), 3)) {
			wikiSpaceBackground.setColorType(ImageHelper.isDark(wikiSpaceBackground.getBackground().split(",")) ? 1 : 2);
		}
		// 保存到数据库
		wikiSpaceBackgroundService.addBackground(wikiSpaceBackground);
		return ApiResult.ok(wikiSpaceBackground);
	}

	public Result<FileUploadResult> integrateUpload(WikiPageFile wikiPageFile, MultipartFile file) {
		WikiIntegrate wikiIntegrate = wikiIntegrateService.getById(wikiPageFile.getIntegrateId());
		// Unlike the other methods, missing records and wrong owners raise AssertionException
		// instead of returning a warning result.
		if (wikiIntegrate == null) {
			throw new AssertionException(ErrorMessage.RECORD_NOT_FOUND);
		}
		DocUserDetails userDetails = UserContext.getCurrentUser();
		// Only the collection's charge user may upload to it.
		if (!Objects.equals(wikiIntegrate.getChargeUserId(), userDetails.getUserId())) {
			throw new AssertionException(ErrorMessage.NOT_COLLECTION_OWNER);
		}
		ApiResult result = wikiPageFileService.uploadPageFile(FileCategory.INTEGRATE_FILES, null, wikiPageFile, file);
		if (!result.isOk()) {
			return ApiResult.warn(result.getErrMsg());
		}
		return ApiResult.ok(new FileUploadResult(wikiPageFile.getFileUrl(), file.getOriginalFilename()));
	}

	/**
	 * Same map response as richEditorUpload, storing under AI_APP_FILES with no page or space
	 * lookup.
	 */
	public Map<String, Object> aiAppUpload(WikiPageFile wikiPageFile, MultipartFile file) {
		ApiResult result = wikiPageFileService.uploadPageFile(FileCategory.AI_APP_FILES, null, wikiPageFile, file);
		if (result.isOk()) {
			JSONObject data = new JSONObject();
			data.fluentPut("url", wikiPageFile.getFileUrl());
			data.fluentPut("name", file.getOriginalFilename());
			return buildResponse(0, "上传成功", data);
		} else {
			return buildResponse(1, result.getErrMsg(), null);
		}
	}

	/**
	 * Same flow as aiAppUpload, differing only in the ATTACH_MENU_FILES category.
	 */
	public Map<String, Object> attachMenuUpload(WikiPageFile wikiPageFile, MultipartFile file) {
		ApiResult result = wikiPageFileService.uploadPageFile(FileCategory.ATTACH_MENU_FILES, null, wikiPageFile, file);
		if (result.isOk()) {
			JSONObject data = new JSONObject();
			data.fluentPut("url", wikiPageFile.getFileUrl());
			data.fluentPut("name", file.getOriginalFilename());
			return buildResponse(0, "上传成功", data);
		} else {
			return buildResponse(1, result.getErrMsg(), null);
		}
	}

	public Map<String, Object> systemUpload(MultipartFile file) {
		// A blank record is created here because the caller supplies only the file; uploadPageFile
		// fills it and the URL is read back from it.
		WikiPageFile wikiPageFile = new WikiPageFile();
		ApiResult result = wikiPageFileService.uploadPageFile(FileCategory.SYSTEM_FILES, null, wikiPageFile, file);
		if (result.isOk()) {
			JSONObject data = new JSONObject();
			data.fluentPut("url", wikiPageFile.getFileUrl());
			data.fluentPut("name", file.getOriginalFilename());
			return buildResponse(0, "上传成功", data);
		} else {
			return buildResponse(1, result.getErrMsg(), null);
		}
	}

	public Result<List<WikiPageFileVo>> manageList(WikiSpaceFileListParam param) {
		WikiSpace wikiSpace = wikiSpaceService.getById(param.getSpaceId());
		if (!userDataAuthService.canViewData(wikiSpace.getId(), wikiSpace.getCreateUserId())) {
			return ApiResult.warn(ErrorMessage.NO_PERMISSION_TO_MANAGE_SPACE_FILES);
		}
		// The page number is at least 1. The page size is clamped to 20..100: 5 becomes 20, 50
		// stays 50, 500 becomes 100.
		long pageNum = Math.max(param.getPageNum(), 1);
		long pageSize = Math.min(Math.max(param.getPageSize(), 20), 100);
		// The third argument asks for a count query, so page.getTotal() is filled in alongside the
		// records.
		IPage<WikiPageFile> page = new Page<>(pageNum, pageSize, true);
		LambdaQueryWrapper<WikiPageFile> wrapper = new LambdaQueryWrapper<>();
		wrapper.eq(WikiPageFile::getSpaceId, param.getSpaceId());
		// The conditional form skips the clause when the first argument is false, so a blank name
		// or a null fileDelFlag adds no filter.
		wrapper.like(StringUtils.isNotBlank(param.getFileName()), WikiPageFile::getFileName, param.getFileName());
		wrapper.eq(param.getFileDelFlag() != null, WikiPageFile::getDelFlag, param.getFileDelFlag());
		// Rows purged by manageDelete (delFlag 2) never appear, whatever fileDelFlag requests.
		wrapper.ne(WikiPageFile::getDelFlag, 2);
		// pageDelFlag 0 keeps files whose page has del_flag 0, and 1 keeps files whose page has
		// del_flag 1 or 2. Any other value, including null, adds no page filter. When a filter
		// applies, files with a null pageId drop out, because the IN subquery cannot match them.
		if (Objects.equals(param.getPageDelFlag(), 0)) {
			wrapper.inSql(WikiPageFile::getPageId, "select id from wiki_page where del_flag = 0");
		} else if (Objects.equals(param.getPageDelFlag(), 1)) {
			wrapper.inSql(WikiPageFile::getPageId, "select id from wiki_page where del_flag in (1, 2)");
		}
		if (param.isNeedOrderBy()) {
			boolean isAsc = param.isSortAsc();
			// Each orderBy is added only when isOrderBy matches its field name, so at most the
			// requested column is sorted in the requested direction.
			wrapper.orderBy(param.isOrderBy("createTime"), isAsc, WikiPageFile::getCreateTime);
			wrapper.orderBy(param.isOrderBy("fileSize"), isAsc, WikiPageFile::getFileSize);
		} else {
			wrapper.orderByDesc(WikiPageFile::getCreateTime);
		}
		wikiPageFileService.page(page, wrapper);
		ApiResult result = ApiResult.ok();
		// An empty page returns a plain ok result with neither data nor total set.
		if (CollectionUtils.isNotEmpty(page.getRecords())) {
			List<WikiPageFileVo> wikiPageFileList = page.getRecords().stream().map(WikiPageFileVo::new).collect(Collectors.toList());
			// The distinct non-null page ids let one query fetch every page's delFlag, selecting
			// only id and delFlag.
			Set<Long> pageIds = page.getRecords().stream().map(WikiPageFile::getPageId).filter(Objects::nonNull).collect(Collectors.toSet());
			if (CollectionUtils.isNotEmpty(pageIds)) {
				LambdaQueryWrapper<WikiPage> pageWrapper = new LambdaQueryWrapper<>();
				pageWrapper.in(WikiPage::getId, pageIds);
				pageWrapper.select(WikiPage::getId, WikiPage::getDelFlag);
				Map<Long, Integer> pageDeleteFlagMap = wikiPageService.list(pageWrapper).stream().collect(Collectors.toMap(WikiPage::getId, WikiPage::getDelFlag));
				for (WikiPageFileVo vo : wikiPageFileList) {
					// Files whose page is not found, such as space files without a page, are
					// reported with pageDelFlag 0.
					vo.setPageDelFlag(pageDeleteFlagMap.getOrDefault(vo.getPageId(), 0));
				}
			}
			result.setData(wikiPageFileList);
			result.setTotal(page.getTotal());
		}
		return result;
	}

	public Result<String> manageDelete(WikiSpaceFileDeleteParam param) {
		DocUserDetails userDetails = UserContext.getCurrentUser();
		WikiSpace wikiSpace = wikiSpaceService.getById(param.getSpaceId());
		if (!userDataAuthService.canViewData(wikiSpace.getId(), wikiSpace.getCreateUserId())) {
			return ApiResult.warn(ErrorMessage.NO_PERMISSION_TO_MANAGE_SPACE_FILES);
		}
		LambdaQueryWrapper<WikiPageFile> wrapper = new LambdaQueryWrapper<>();
		wrapper.eq(WikiPageFile::getSpaceId, param.getSpaceId());
		// ids is a comma-separated string, for example "3,7", and each piece becomes one IN value.
		// Limiting the match to spaceId keeps the ids inside the checked space.
		wrapper.in(WikiPageFile::getId, Arrays.asList(param.getIds().split(",")));

		// Only rows with delFlag 0 or 1 are touched, so files already purged are skipped. If
		// nothing matches, the result is ok with no data.
		wrapper.in(WikiPageFile::getDelFlag, Arrays.asList(0, 1));
		List<WikiPageFile> wikiPageFileList = wikiPageFileService.list(wrapper);
		if (CollectionUtils.isEmpty(wikiPageFileList)) {
			return ApiResult.ok();
		}
		List<String> delFailFileName = new LinkedList<>();
		for (WikiPageFile wikiPageFile : wikiPageFileList) {
			try {
				// The stored object is removed only when validatePageFile returns false; the row
				// is marked 2 in either case.
				if (!wikiPageFileService.validatePageFile(wikiPageFile)) {
					// 删除存储中的文件
					StorageRouter.getHandler(wikiPageFile.getStorageType()).delete(wikiPageFile.getFileUrl(), wikiPageFile.getObjectPath());
				}
				WikiPageFile updateData = new WikiPageFile();
				updateData.setId(wikiPageFile.getId());
				updateData.setDelFlag(2);
				updateData.setUpdateTime(new Date());
				updateData.setUpdateUserId(userDetails.getUserId());
				updateData.setUpdateUserName(userDetails.getUsername());
				wikiPageFileService.updateById(updateData);
			} catch (Exception e) {
				logger.error("删除文件失败", e);
				delFailFileName.add(wikiPageFile.getFileName());
			}
		}
		// The data is the failed file names joined with "、", which is an empty string when every
		// file succeeded.
		return ApiResult.ok(String.join("、", delFailFileName));
	}

	public Result<String> ocrLibUpload(MultipartFile file) {
		ApplicationHome home = new ApplicationHome(this.getClass());
		String rootPath = home.getSource().getPath();
		String libPath;
		// Running from a jar, the directory holding the jar is used, so /app/doc.jar gives
		// /app/resources/tessdata. Otherwise the source path itself, such as a classes directory,
		// is the base.
		if (rootPath.endsWith(".jar")) {
			libPath = rootPath.substring(0, rootPath.lastIndexOf(File.separator) + 1) + "resources" + File.separator + "tessdata";
		} else {
			libPath = rootPath + File.separator + "resources" + File.separator + "tessdata";
		}
		// Only names ending in .zip are accepted; the content is not inspected before unzipping.
		if (!StringUtils.endsWith(file.getOriginalFilename(), ".zip")) {
			return ApiResult.warn(ErrorMessage.UPLOAD_ZIP_FILE_REQUIRED);
		}
		InputStream ins = null;
		try {
			// 每次都会直接覆盖，如果已存在数据，则也不要，直接重新拷贝
			ins = file.getInputStream();
			// Entry names are decoded as GBK, and extracted files overwrite existing files of the
			// same name.
			ZipUtil.unzip(ins, new File(libPath), Charset.forName("GBK"));
		} catch (IOException e) {
			logger.error("读取文件流失败", e);
			return ApiResult.warn(ErrorMessage.FILE_STREAM_READ_FAILED);
		} finally {
			// The stream is closed in finally on both the success and the failure path.
			IoUtil.close(ins);
		}
		File chiSimLibFile = new File(libPath + File.separator + "chi_sim.traineddata");
		File chiSimVertLibFile = new File(libPath + File.separator + "chi_sim_vert.traineddata");
		File osdLibFile = new File(libPath + File.separator + "osd.traineddata");
		// All three trained-data files must exist after extraction. The directory is not cleared
		// first, so files left by an earlier upload also count.
		if (!chiSimLibFile.exists() || !chiSimVertLibFile.exists() || !osdLibFile.exists()) {
			return ApiResult.warn(ErrorMessage.UPLOAD_FILE_INVALID);
		}
		// On success the data is the resolved tessdata path.
		return ApiResult.ok(libPath);
	}
}
