/*
 * Serves the history of a wiki page: a paged listing, the detail of one version, deletion,
 * rollback and editing of a version's description. Each operation first loads the history row or
 * the page and checks access through WikiPageWebService. Reads need view rights and changes need
 * edit rights; a failed check returns a warning result rather than throwing. Stored content and
 * preview are gzip bytes that unzip turns back into UTF-8 text for both detail and rollback.
 * Rollback hands the restored text to WikiPageWebService.updatePage inside one transaction.
 */
package com.telrevel.doc.core.web;

import cn.hutool.core.util.ZipUtil;

import com.alibaba.fastjson2.JSONObject;
import com.baomidou.mybatisplus.core.metadata.IPage;
import com.telrevel.doc.api.vo.PageHistoryVo;
import com.telrevel.doc.data.repository.manage.entity.UserInfo;
import com.telrevel.doc.data.repository.manage.entity.WikiPage;
import com.telrevel.doc.data.repository.manage.entity.WikiPageHistory;
import com.telrevel.doc.data.repository.manage.entity.WikiSpace;
import com.telrevel.doc.enums.ErrorMessage;
import com.telrevel.doc.openapi.param.PageRequest;
import com.telrevel.doc.openapi.param.PageUpdateParam;
import com.telrevel.doc.param.UpdateHistoryDescParam;
import com.telrevel.doc.service.UserInfoService;
import com.telrevel.doc.service.WikiPageHistoryManager;
import com.telrevel.doc.service.WikiPageManager;
import com.telrevel.doc.service.WikiSpaceManager;
import com.telrevel.doc.upload.WikiPageWebService;
import com.telrevel.doc.x.result.ApiResult;
import com.telrevel.doc.x.result.Result;

import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.annotation.Resource;

import org.apache.commons.lang3.ArrayUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * 页面历史版本
 */
@Service
public class WikiPageHistoryWebService {
	/**
	 * Shared by getHistoryDetail and rollback to log content that fails to decompress.
	 */
	private static Logger logger = LoggerFactory.getLogger(WikiPageHistoryWebService.class);

	@Resource
	WikiPageHistoryManager wikiPageHistoryService;
	@Resource
	WikiPageManager wikiPageService;
	@Resource
	WikiSpaceManager wikiSpaceService;
	@Resource
	UserInfoService userInfoService;
	/**
	 * Holds the view and edit permission checks used here, and the page update that rollback goes
	 * through.
	 */
	@Resource
	WikiPageWebService wikiPageWebService;

	/**
	 * 分页查询页面的历史记录，每页20条
	 */
	public Result<List<PageHistoryVo>> listHistory(Long pageId, Integer pageNum) {
		// A missing or removed page answers PAGE_NOT_FOUND_OR_DELETED before any permission is
		// checked.
		WikiPage wikiPage = wikiPageService.getById(pageId);
		if (wikiPage == null || wikiPage.isRemoved()) {
			return ApiResult.warn(ErrorMessage.PAGE_NOT_FOUND_OR_DELETED);
		}
		// Permission is decided from the page together with the space it belongs to.
		WikiSpace wikiSpace = wikiSpaceService.getById(wikiPage.getSpaceId());
		if (!wikiPageWebService.canViewPage(wikiSpace, wikiPage)) {
			return ApiResult.warn(ErrorMessage.NO_PERMISSION_TO_VIEW_DOCUMENT);
		}
		WikiPageHistory query = new WikiPageHistory();
		query.setPageId(pageId);
		// Only rows whose delFlag is 0 are listed.
		query.setDelFlag(0);
		// Null or values below 1 fall back to page 1. For example, pageNum 0 gives current 1, and
		// pageNum 3 gives current 3, which with 20 per page covers rows 41 to 60.
		long current = pageNum == null || pageNum < 1 ? 1L : pageNum;
		IPage<WikiPageHistory> historyPage = wikiPageHistoryService.pageHistories(query, new PageRequest<>(current, 20L));
		// Collects creator ids from the current page only, dropping nulls and merging duplicates
		// so that one user lookup serves every row. For example, creators 5, 5, null and 7 become
		// [5, 7].
		Long[] userIds = historyPage.getRecords().stream().map(WikiPageHistory::getCreateUserId).filter(Objects::nonNull).distinct().toArray(Long[]::new);
		// Skips the user lookup when no row has a creator; the empty map then makes the get below
		// return null.
		Map<Long, UserInfo> userMap = userIds.length == 0 ? Collections.emptyMap() : userInfoService.mapUsersById(userIds);
		// convert keeps the paging totals and maps each record; a creator with no user entry
		// yields a row without an avatar.
		IPage<PageHistoryVo> voPage = historyPage.convert(history -> {
			PageHistoryVo historyVo = new PageHistoryVo(history);
			historyVo.setPageId(history.getPageId());
			UserInfo userInfo = userMap.get(history.getCreateUserId());
			if (userInfo != null) {
				historyVo.setAvatar(userInfo.getAvatar());
			}
			return historyVo;
		});
		return ApiResult.ok(voPage);
	}

	/**
	 * 历史详情，内容为解压后的文本
	 */
	public Result<Object> getHistoryDetail(Long id) {
		WikiPageHistory history = wikiPageHistoryService.getById(id);
		if (history == null) {
			return ApiResult.warn(ErrorMessage.RECORD_NOT_FOUND);
		}
		// The page is needed for the permission check and to supply editorType.
		WikiPage wikiPage = wikiPageService.getById(history.getPageId());
		if (wikiPage == null) {
			return ApiResult.warn(ErrorMessage.PAGE_NOT_FOUND_OR_DELETED);
		}
		WikiSpace wikiSpace = wikiSpaceService.getById(wikiPage.getSpaceId());
		if (!wikiPageWebService.canViewPage(wikiSpace, wikiPage)) {
			return ApiResult.warn(ErrorMessage.NO_PERMISSION_TO_VIEW_DOCUMENT);
		}
		// Content and preview are unzipped before anything else is filled in. A decompression
		// error therefore returns DOCUMENT_CONTENT_PARSE_FAILED with the exception message and no
		// partial detail.
		JSONObject detail = new JSONObject();
		try {
			detail.put("content", this.unzip(history.getContent()));
			detail.put("preview", this.unzip(history.getPreview()));
		} catch (Exception e) {
			logger.error("解析历史内容失败", e);
			return ApiResult.warn(ErrorMessage.DOCUMENT_CONTENT_PARSE_FAILED, e.getMessage());
		}
		detail.put("id", history.getId());
		detail.put("pageId", history.getPageId());
		detail.put("name", history.getName());
		detail.put("description", history.getDescription());
		// editorType comes from the current page, not from the history row.
		detail.put("editorType", wikiPage.getEditorType());
		detail.put("createUserId", history.getCreateUserId());
		detail.put("createUserName", history.getCreateUserName());
		detail.put("createTime", history.getCreateTime());
		return ApiResult.ok(detail);
	}

	/**
	 * 删除历史，需要页面编辑权限
	 */
	public Result<Object> deleteHistory(Long id) {
		WikiPageHistory history = wikiPageHistoryService.getById(id);
		if (history == null) {
			return ApiResult.warn(ErrorMessage.RECORD_NOT_FOUND);
		}
		// Deletion, rollback and description changes all require edit rights on the history's
		// page, checked through canEditPage.
		if (!this.canEditPage(history.getPageId())) {
			return ApiResult.warn(ErrorMessage.NO_PERMISSION_TO_DELETE_HISTORY_RECORD);
		}
		wikiPageHistoryService.deleteHistory(id);
		return ApiResult.ok();
	}

	/**
	 * 回滚到历史版本：以历史内容保存页面，当前内容会先记入历史
	 */
	@Transactional(rollbackFor = Exception.class)
	public Result<Object> rollback(Long id) {
		// Runs in a transaction rolled back on any exception, so the page update and whatever
		// updatePage writes commit or fail together.
		WikiPageHistory history = wikiPageHistoryService.getById(id);
		if (history == null) {
			return ApiResult.warn(ErrorMessage.RECORD_NOT_FOUND);
		}
		if (!this.canEditPage(history.getPageId())) {
			return ApiResult.warn(ErrorMessage.NO_PERMISSION_TO_ROLLBACK_HISTORY);
		}
		// Both texts come from unzip, so empty stored bytes arrive here as null.
		PageUpdateParam updateParam = new PageUpdateParam();
		try {
			updateParam.setContent(this.unzip(history.getContent()));
			updateParam.setPreview(this.unzip(history.getPreview()));
		} catch (Exception e) {
			logger.error("解析历史内容失败", e);
			return ApiResult.warn(ErrorMessage.DOCUMENT_CONTENT_PARSE_FAILED, e.getMessage());
		}
		// Null content becomes an empty string so the page is saved empty; preview may stay null.
		if (updateParam.getContent() == null) {
			updateParam.setContent("");
		}
		// The page is read again rather than taken from canEditPage, and it also gets back the
		// name stored with the version.
		WikiPage wikiPage = wikiPageService.getById(history.getPageId());
		wikiPage.setName(history.getName());
		// Saving goes through the normal page update path; a failed result is turned into a
		// warning that carries its error message.
		ApiResult<WikiPage> result = wikiPageWebService.updatePage(wikiPage, updateParam, false);
		if (!result.isOk()) {
			return ApiResult.warn(result.getErrMsg());
		}
		return ApiResult.ok();
	}

	/**
	 * Changes only the description of one history version, and only for a user who can edit its
	 * page.
	 */
	public Result<Object> updateDesc(UpdateHistoryDescParam param) {
		WikiPageHistory history = wikiPageHistoryService.getById(param.getId());
		if (history == null) {
			return ApiResult.warn(ErrorMessage.RECORD_NOT_FOUND);
		}
		if (!this.canEditPage(history.getPageId())) {
			return ApiResult.warn(ErrorMessage.NO_PERMISSION_TO_MODIFY_HISTORY_REMARK);
		}
		// A fresh entity holding just the id and description makes updateById write only that
		// column, because MyBatis-Plus by default skips null fields.
		WikiPageHistory updateHistory = new WikiPageHistory();
		updateHistory.setId(history.getId());
		updateHistory.setDescription(param.getDescription());
		wikiPageHistoryService.updateById(updateHistory);
		return ApiResult.ok();
	}

	/**
	 * Returns true only when the page exists, is not removed, its space exists and
	 * WikiPageWebService grants edit rights. Each failed step returns false, which every caller
	 * turns into its own warning.
	 */
	private boolean canEditPage(Long pageId) {
		WikiPage wikiPage = wikiPageService.getById(pageId);
		if (wikiPage == null || wikiPage.isRemoved()) {
			return false;
		}
		WikiSpace wikiSpace = wikiSpaceService.getById(wikiPage.getSpaceId());
		return wikiSpace != null && wikiPageWebService.canEditPage(wikiSpace, wikiPage);
	}

	/**
	 * Reverses the gzip compression of stored text. Null or zero-length bytes give null; anything
	 * else is gunzipped and decoded as UTF-8. Bytes that are not valid gzip make ZipUtil throw,
	 * and the callers catch that.
	 */
	private String unzip(byte[] bytes) {
		if (ArrayUtils.isEmpty(bytes)) {
			return null;
		}
		return ZipUtil.unGzip(bytes, StandardCharsets.UTF_8.name());
	}
}
