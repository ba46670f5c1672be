/*
 * Implements the page operations of a wiki space on top of the page, content, version, file,
 * favourite, tag and permission managers: tree listing, detail, create and edit, publish, recycle
 * bin, copy and move, sharing, edit locks, search, download and space export. Most entry points
 * follow one path: load the page or its row in a named version, resolve the live space through
 * getPageSpace or getVersionSpace, check canViewPage or canEditPage, then write through the
 * managers and fire notifications, statistics and webhooks. Page trees are handled in memory as
 * parent-id to child-id maps built by mapChildren and walked by collectSubtree, with parent id 0
 * as the root. Content saves go through writeContent, which decides the release status and gates
 * syncAiContent. Edit locks live in CacheHelper under lockKey and are shared by lockPage,
 * unlockPage, updatePage and deletePages.
 */
package com.telrevel.doc.upload;

import cn.hutool.http.HtmlUtil;
import cn.hutool.http.HttpResponse;

import com.alibaba.fastjson2.JSON;
import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.core.conditions.update.LambdaUpdateWrapper;
import com.baomidou.mybatisplus.core.metadata.IPage;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;
import com.telrevel.doc.ai.chat.AiChatService2;
import com.telrevel.doc.ai.chat.AiSyncService;
import com.telrevel.doc.api.vo.ExportSpaceDocVo;
import com.telrevel.doc.api.vo.WikiPageContentVo;
import com.telrevel.doc.api.vo.WikiPageDownloadVo;
import com.telrevel.doc.api.vo.WikiPageFileVo;
import com.telrevel.doc.apiquery.ReplaceKeywordResult;
import com.telrevel.doc.apiquery.SearchParagraph;
import com.telrevel.doc.commerce.WikiNotifyType;
import com.telrevel.doc.config2.SystemConfigHolder;
import com.telrevel.doc.data.repository.manage.entity.PageViewLog;
import com.telrevel.doc.data.repository.manage.entity.UserDataAuth;
import com.telrevel.doc.data.repository.manage.entity.UserInfo;
import com.telrevel.doc.data.repository.manage.entity.WikiPage;
import com.telrevel.doc.data.repository.manage.entity.WikiPageContent;
import com.telrevel.doc.data.repository.manage.entity.WikiPageFavorite;
import com.telrevel.doc.data.repository.manage.entity.WikiPageFile;
import com.telrevel.doc.data.repository.manage.entity.WikiPageTags;
import com.telrevel.doc.data.repository.manage.entity.WikiPageVersion;
import com.telrevel.doc.data.repository.manage.entity.WikiPageZan;
import com.telrevel.doc.data.repository.manage.entity.WikiSpace;
import com.telrevel.doc.data.repository.manage.mapper.WikiPageContentMapper;
import com.telrevel.doc.data.repository.manage.mapper.WikiPageMapper;
import com.telrevel.doc.data.repository.manage.mapper.WikiPageVersionMapper;
import com.telrevel.doc.data.repository.manage.param.HanLpParam;
import com.telrevel.doc.data.repository.manage.param.SearchPageParam;
import com.telrevel.doc.data.repository.manage.vo.SpaceNewsVo;
import com.telrevel.doc.enums.DocOperation;
import com.telrevel.doc.enums.ErrorMessage;
import com.telrevel.doc.enums.FileCategory;
import com.telrevel.doc.enums.FileSource;
import com.telrevel.doc.enums.PageOperation;
import com.telrevel.doc.enums.PageStatColumn;
import com.telrevel.doc.enums.ShareType;
import com.telrevel.doc.license.LicenseService;
import com.telrevel.doc.notify.WikiWebhookNotifier;
import com.telrevel.doc.openapi.param.PageDeleteParam;
import com.telrevel.doc.openapi.param.PageDetailParam;
import com.telrevel.doc.openapi.param.PageListParam;
import com.telrevel.doc.openapi.param.PageRequest;
import com.telrevel.doc.openapi.param.PageSearchSpaceInfo;
import com.telrevel.doc.openapi.param.PageShareParam;
import com.telrevel.doc.openapi.param.PageUpdateParam;
import com.telrevel.doc.param.AnalysisPastDataParam;
import com.telrevel.doc.param.CheckNameRepeatParam;
import com.telrevel.doc.param.PageChangeParentParam;
import com.telrevel.doc.param.PageCopyOrMoveSpaceParam;
import com.telrevel.doc.param.PageCopyParam;
import com.telrevel.doc.param.PageDownloadParam;
import com.telrevel.doc.param.PageFavoriteUpdateParam;
import com.telrevel.doc.param.PageIdParam;
import com.telrevel.doc.param.PageMultiDownloadParam;
import com.telrevel.doc.param.PageRecycleListParam;
import com.telrevel.doc.param.PageUpdateTitleParam;
import com.telrevel.doc.param.RecentlyPageListParam;
import com.telrevel.doc.param.RecycleDeletePageParam;
import com.telrevel.doc.param.SpaceIdParam;
import com.telrevel.doc.release.HtmlPreviewUtil;
import com.telrevel.doc.release.IdGenerator;
import com.telrevel.doc.release.MessageUtil;
import com.telrevel.doc.release.TermScorer;
import com.telrevel.doc.service.PageActionLogService;
import com.telrevel.doc.service.PageViewLogService;
import com.telrevel.doc.service.UserDataAuthService;
import com.telrevel.doc.service.UserInfoService;
import com.telrevel.doc.service.UserMessageService;
import com.telrevel.doc.service.WikiPageContentManager;
import com.telrevel.doc.service.WikiPageFavoriteManager;
import com.telrevel.doc.service.WikiPageFileManager;
import com.telrevel.doc.service.WikiPageHistoryManager;
import com.telrevel.doc.service.WikiPageManager;
import com.telrevel.doc.service.WikiPageTagsManager;
import com.telrevel.doc.service.WikiPageVersionManager;
import com.telrevel.doc.service.WikiPageZanManager;
import com.telrevel.doc.service.WikiSpaceManager;
import com.telrevel.doc.service.WikiStatisticsActionFlowManager;
import com.telrevel.doc.storage.InMemoryMultipartFile;
import com.telrevel.doc.storage.StorageRouter;
import com.telrevel.doc.univer.excel.WorkbookWriter;
import com.telrevel.doc.user.DocUserDetails;
import com.telrevel.doc.user.UserContext;
import com.telrevel.doc.util.CacheHelper;
import com.telrevel.doc.util.CacheKeys;
import com.telrevel.doc.util.MarkdownConverter;
import com.telrevel.doc.util.NumberHelper;
import com.telrevel.doc.util.ProtectedContentUtils;
import com.telrevel.doc.util.SearchTokenizer;
import com.telrevel.doc.vo.PageContentQuote;
import com.telrevel.doc.vo.PageQuoteDetail;
import com.telrevel.doc.vo.PageSummaryVo;
import com.telrevel.doc.vo.PageTreeNode;
import com.telrevel.doc.vo.SpaceViewPageAuth;
import com.telrevel.doc.vo.UploadOriginFileVo;
import com.telrevel.doc.vo.WikiPageVo;
import com.telrevel.doc.x.result.ApiResult;
import com.telrevel.doc.x.result.Result;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.annotation.Resource;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * 页面业务：页面树、详情、编辑保存、发布、回收站、复制移动、分享、下载导出
 * <p>releaseStatus：0 未开启发布控制，1 已发布，2 未发布过，3 已发布但有未发布的修改
 * <p>delFlag：0 正常，1 回收站，2 彻底删除
 */
@Service
public class WikiPageWebService {
	private static Logger logger = LoggerFactory.getLogger(WikiPageWebService.class);

	@Resource
	WikiPageManager wikiPageService;
	@Resource
	WikiPageMapper wikiPageMapper;
	@Resource
	WikiSpaceManager wikiSpaceService;
	/**
	 * A second WikiSpaceManager type from another package; here it is only used for
	 * listApiEnvironments.
	 */
	@Resource
	com.telrevel.doc.core.upload.WikiSpaceManager wikiSpaceWebService;
	@Resource
	WikiPageContentManager wikiPageContentService;
	@Resource
	WikiPageContentMapper wikiPageContentMapper;
	@Resource
	WikiPageFileManager wikiPageFileService;
	@Resource
	CommonWebService commonWebService;
	@Resource
	WikiPageFavoriteManager wikiPageFavoriteService;
	@Resource
	WikiPageHistoryManager wikiPageHistoryService;
	@Resource
	WikiPageVersionManager wikiPageVersionService;
	@Resource
	WikiPageVersionMapper wikiPageVersionMapper;
	@Resource
	WikiPageTagsManager wikiPageTagsService;
	@Resource
	WikiPageZanManager wikiPageZanService;
	@Resource
	PageViewLogService pageViewLogService;
	@Resource
	PageActionLogService pageActionLogService;
	@Resource
	UserDataAuthService userDataAuthService;
	@Resource
	UserInfoService userInfoService;
	@Resource
	UserMessageService userMessageService;
	@Resource
	WikiWebhookNotifier wikiWebhookNotifier;
	@Resource
	WikiStatisticsActionFlowManager visitStatService;
	/**
	 * Used to push page content to the space's AI knowledge base when content is published.
	 */
	@Resource
	AiSyncService aiSearchService;
	/**
	 * Used for isActive and deleteFile when pages are purged from the recycle bin.
	 */
	@Resource
	AiChatService2 localAiSearch;
	/**
	 * Used only to check isUpgradeExpired, which limits single-page sharing.
	 */
	@Resource
	LicenseService systemAuthService;

	/**
	 * 空间的页面树；按名称、类型或标签筛选时返回平铺列表
	 */
	public Result<List<WikiPageVo>> list(WikiPage query, PageListParam param) {
		// getLiveSpace returns null for a null id, a missing row or a removed space, so all three
		// get the same warning.
		WikiSpace wikiSpace = this.getLiveSpace(query.getSpaceId());
		if (wikiSpace == null) {
			return ApiResult.warn(ErrorMessage.SPECIFIED_SPACE_NOT_FOUND);
		}
		// viewAuth says whether the user sees nothing, the whole space, or only the pages in its
		// page id list.
		SpaceViewPageAuth viewAuth = userDataAuthService.resolveDataAuthResult(wikiSpace.getId(), wikiSpace.getType(), wikiSpace.getCreateUserId());
		if (viewAuth.isNoAuth()) {
			return ApiResult.warn(ErrorMessage.NO_PERMISSION_TO_VIEW_SPACE_ARTICLE_LIST);
		}
		List<WikiPageVo> pageVoList;
		// A version is only honoured when the space has versionControl 1; otherwise the version
		// parameter is ignored and live pages are listed.
		if (Objects.equals(wikiSpace.getVersionControl(), 1) && param.getVersion() != null) {
			// Rows of that version with yn 1, that is the pages still present in the version.
			pageVoList = wikiPageVersionService.list(new LambdaQueryWrapper<WikiPageVersion>()
					.eq(WikiPageVersion::getYn, 1)
					.eq(WikiPageVersion::getSpaceId, wikiSpace.getId())
					.eq(WikiPageVersion::getVersionId, param.getVersion()))
					.stream().map(WikiPageVo::new).collect(Collectors.toList());
		} else {
			pageVoList = wikiPageService.list(new LambdaQueryWrapper<WikiPage>()
					.eq(WikiPage::getDelFlag, 0)
					.eq(WikiPage::getSpaceId, wikiSpace.getId()))
					.stream().map(WikiPageVo::new).collect(Collectors.toList());
		}
		// 仅有部分页面权限时，保留有权限的页面及其上级
		if (!viewAuth.isHaveAllAuth()) {
			// The parent map is built from the pages already loaded, so the climb below stops at
			// any ancestor not in the list.
			Map<Long, Long> parentMap = new HashMap<>();
			pageVoList.forEach(x -> parentMap.put(x.getId(), x.getParentId()));
			Set<Long> keepIds = new HashSet<>();
			for (Long pageId : Optional.ofNullable(viewAuth.getPageIdList()).orElse(Collections.emptyList())) {
				Long currentId = pageId;
				// Climbs from each permitted page towards the root so the tree stays connected;
				// add returns false for an id already kept, which ends the climb early and stops
				// loops. Permitted page 5 with chain 5→3→root keeps {5, 3}; a second permitted
				// page 4 under 3 adds 4 and stops at 3.
				while (currentId != null && currentId > 0 && keepIds.add(currentId)) {
					currentId = parentMap.get(currentId);
				}
			}
			pageVoList = pageVoList.stream().filter(x -> keepIds.contains(x.getId())).collect(Collectors.toList());
		}
		boolean filtered = false;
		if (StringUtils.isNotBlank(param.getName())) {
			filtered = true;
			// Case-insensitive substring match on the trimmed search name.
			pageVoList = pageVoList.stream().filter(x -> StringUtils.containsIgnoreCase(x.getName(), param.getName().trim())).collect(Collectors.toList());
		}
		if (param.getPageType() != null) {
			filtered = true;
			pageVoList = pageVoList.stream().filter(x -> Objects.equals(x.getEditorType(), param.getPageType())).collect(Collectors.toList());
		}
		// splitIds drops blank, non-numeric and non-positive entries, so an unusable tag string
		// means no tag filter.
		List<Long> tagIds = this.splitIds(param.getTagIds());
		if (CollectionUtils.isNotEmpty(tagIds)) {
			filtered = true;
			// A page matches when it carries any of the given tags (yn 1 rows only).
			Set<Long> tagPageIds = wikiPageTagsService.list(new LambdaQueryWrapper<WikiPageTags>()
					.in(WikiPageTags::getTagId, tagIds)
					.eq(WikiPageTags::getYn, 1)
					.select(WikiPageTags::getPageId))
					.stream().map(WikiPageTags::getPageId).collect(Collectors.toSet());
			pageVoList = pageVoList.stream().filter(x -> tagPageIds.contains(x.getId())).collect(Collectors.toList());
		}
		// null means the user may edit every page in the space.
		Set<Long> editableIds = this.listEditablePageIds(wikiSpace);
		Set<Long> favoriteIds = this.listFavoritePageIds(pageVoList.stream().map(WikiPageVo::getId).collect(Collectors.toList()));
		for (WikiPageVo pageVo : pageVoList) {
			boolean canEdit = editableIds == null || editableIds.contains(pageVo.getId());
			pageVo.setCanEdit(canEdit);
			// Creating child pages follows the same rule as editing the page.
			pageVo.setCanCreate(canEdit);
			pageVo.setFavorite(favoriteIds.contains(pageVo.getId()) ? 1 : 0);
		}
		// Filtered results come back flat because a matching page's parent may have been filtered
		// out; otherwise the list is turned into a tree.
		if (filtered) {
			return ApiResult.ok(pageVoList);
		}
		return ApiResult.ok(this.buildVoTree(pageVoList));
	}

	/**
	 * 最近的页面：pageType 2 我最近编辑的，3 我收藏的，其它为我最近浏览的
	 */
	public Result<List<WikiPageVo>> recentlyList(RecentlyPageListParam param) {
		DocUserDetails currentUser = UserContext.getCurrentUser();
		List<Long> pageIds;
		// pageType 2 selects the 30 most recently updated live pages whose last updater is the
		// current user.
		if (Objects.equals(param.getPageType(), 2)) {
			// Page.of(1, 30, false) fetches the first page of 30 without running a count query.
			pageIds = wikiPageService.page(Page.of(1, 30, false), new LambdaQueryWrapper<WikiPage>()
					.eq(WikiPage::getDelFlag, 0)
					.eq(WikiPage::getUpdateUserId, currentUser.getUserId())
					.select(WikiPage::getId)
					.orderByDesc(WikiPage::getUpdateTime))
					.getRecords().stream().map(WikiPage::getId).collect(Collectors.toList());
		} else if (Objects.equals(param.getPageType(), 3)) {
			// Favourites are not capped, newest favourite first.
			pageIds = wikiPageFavoriteService.list(new LambdaQueryWrapper<WikiPageFavorite>()
					.eq(WikiPageFavorite::getUserId, currentUser.getUserId())
					.eq(WikiPageFavorite::getFavorite, 1)
					.orderByDesc(WikiPageFavorite::getId))
					.stream().map(WikiPageFavorite::getPageId).collect(Collectors.toList());
		} else {
			// Reads the 200 newest view-log rows, drops repeats and keeps the first 30 distinct
			// pages, so a user who viewed one page 200 times gets a single entry; the log stores
			// the viewer id as a string.
			pageIds = pageViewLogService.page(Page.of(1, 200, false), new LambdaQueryWrapper<PageViewLog>()
					.eq(PageViewLog::getViewUserId, String.valueOf(currentUser.getUserId()))
					.select(PageViewLog::getPageId)
					.orderByDesc(PageViewLog::getId))
					.getRecords().stream().map(PageViewLog::getPageId).filter(Objects::nonNull).distinct().limit(30).collect(Collectors.toList());
		}
		if (pageIds.isEmpty()) {
			return ApiResult.ok(Collections.emptyList());
		}
		// Pages in spaces the user cannot see are dropped below.
		Map<Long, WikiSpace> spaceMap = this.listAccessibleSpaces().stream().collect(Collectors.toMap(WikiSpace::getId, Function.identity()));
		// Deleted pages are absent from this map; the output still follows the order of pageIds,
		// not the query order.
		Map<Long, WikiPage> pageMap = wikiPageService.list(new LambdaQueryWrapper<WikiPage>()
				.in(WikiPage::getId, pageIds)
				.eq(WikiPage::getDelFlag, 0))
				.stream().collect(Collectors.toMap(WikiPage::getId, Function.identity()));
		Set<Long> favoriteIds = this.listFavoritePageIds(pageIds);
		List<WikiPageVo> pageVoList = new LinkedList<>();
		for (Long pageId : pageIds) {
			WikiPage wikiPage = pageMap.get(pageId);
			WikiSpace wikiSpace = wikiPage == null ? null : spaceMap.get(wikiPage.getSpaceId());
			// Missing pages, deleted pages and pages in inaccessible spaces are skipped silently.
			if (wikiSpace == null) {
				continue;
			}
			WikiPageVo pageVo = new WikiPageVo(wikiPage);
			pageVo.setSpaceName(wikiSpace.getName());
			pageVo.setSpaceUuid(wikiSpace.getUuid());
			pageVo.setFavorite(favoriteIds.contains(pageId) ? 1 : 0);
			pageVoList.add(pageVo);
		}
		return ApiResult.ok(pageVoList);
	}

	/**
	 * 空间内单页分享的页面
	 */
	public Result<List<WikiPageVo>> listSharedPages(String space) {
		WikiSpace wikiSpace = wikiSpaceService.findSpaceByKey(space, false);
		if (wikiSpace == null) {
			return ApiResult.warn(ErrorMessage.SPECIFIED_SPACE_NOT_FOUND);
		}
		// The same space-level check detail uses before its page-level check.
		if (!userDataAuthService.hasDataAuthOfKind(wikiSpace.getId(), wikiSpace.getCreateUserId(), wikiSpace.getType())) {
			return ApiResult.warn(ErrorMessage.NO_PERMISSION_TO_VIEW_SPACE_ARTICLE_LIST);
		}
		// Only live pages with shareFlag 1, most recently updated first.
		List<WikiPageVo> pageVoList = wikiPageService.list(new LambdaQueryWrapper<WikiPage>()
				.eq(WikiPage::getSpaceId, wikiSpace.getId())
				.eq(WikiPage::getDelFlag, 0)
				.eq(WikiPage::getShareFlag, 1)
				.orderByDesc(WikiPage::getUpdateTime))
				.stream().map(WikiPageVo::new).collect(Collectors.toList());
		pageVoList.forEach(x -> {
			x.setSpaceName(wikiSpace.getName());
			x.setSpaceUuid(wikiSpace.getUuid());
		});
		return ApiResult.ok(pageVoList);
	}

	/**
	 * 导出空间全部文档为zip，libs/data.js 可由 importSpaceDoc 导入
	 */
	public void exportSpaceDoc(SpaceIdParam param, HttpServletResponse response) {
		WikiSpace wikiSpace = this.getLiveSpace(param.getSpaceId());
		if (wikiSpace == null) {
			// Errors found before any output are written as an ApiResult body through send.
			ApiResult.warn(ErrorMessage.SPECIFIED_SPACE_NOT_FOUND).send(response);
			return;
		}
		// Exporting the whole space requires canViewData on the space.
		if (!userDataAuthService.canViewData(wikiSpace.getId(), wikiSpace.getCreateUserId())) {
			ApiResult.warn(ErrorMessage.ONLY_ADMIN_CAN_EXPORT_ALL_SPACE_DOCS).send(response);
			return;
		}
		List<WikiPage> pageList = wikiPageService.list(new LambdaQueryWrapper<WikiPage>()
				.eq(WikiPage::getSpaceId, wikiSpace.getId())
				.eq(WikiPage::getDelFlag, 0));
		if (CollectionUtils.isEmpty(pageList)) {
			ApiResult.warn(ErrorMessage.NO_DOCS_IN_SPACE).send(response);
			return;
		}
		// Null parent ids and sequence numbers become 0 before the tree is built, so the exported
		// data always carries numbers.
		pageList.forEach(x -> {
			x.setParentId(Optional.ofNullable(x.getParentId()).orElse(0L));
			x.setSeqNo(Optional.ofNullable(x.getSeqNo()).orElse(0));
		});
		List<Long> pageIds = pageList.stream().map(WikiPage::getId).collect(Collectors.toList());
		// Only the page id, content and preview columns are loaded.
		List<WikiPageContent> contentList = wikiPageContentService.list(new LambdaQueryWrapper<WikiPageContent>()
				.eq(WikiPageContent::getSpaceId, wikiSpace.getId())
				.in(WikiPageContent::getPageId, pageIds)
				.select(WikiPageContent::getPageId, WikiPageContent::getContent, WikiPageContent::getPreview));
		Map<Long, WikiPageContent> contentMap = new LinkedHashMap<>();
		// If a page has several content rows, the first one is kept.
		contentList.forEach(x -> contentMap.putIfAbsent(x.getPageId(), x));
		// packImageFiles rewrites the content objects in place with ./files/ paths, so it must run
		// before covertTree reads those same objects.
		Map<String, WikiPageFile> packedFiles = this.packImageFiles(wikiSpace.getId(), contentMap.values());
		ExportSpaceDocVo exportSpaceDocVo = ExportSpaceDocVo.covertTree(wikiSpace, pageList, new ArrayList<>(contentMap.values()));
		exportSpaceDocVo.setEnvList(wikiSpaceWebService.listApiEnvironments(wikiSpace.getId()));
		try {
			response.setContentType("application/zip");
			response.setHeader("Content-Disposition", "attachment;filename=" + this.encodeFileName(wikiSpace.getName() + ".zip"));
			// finish below writes the zip's central directory without closing the servlet stream.
			ZipOutputStream zipOutputStream = new ZipOutputStream(response.getOutputStream());
			// The data file comes first, then one files/<uuid> entry per packed image.
			zipOutputStream.putNextEntry(new ZipEntry("libs/data.js"));
			zipOutputStream.write(("var data = " + JSON.toJSONString(exportSpaceDocVo)).getBytes(StandardCharsets.UTF_8));
			zipOutputStream.closeEntry();
			for (Map.Entry<String, WikiPageFile> entry : packedFiles.entrySet()) {
				zipOutputStream.putNextEntry(new ZipEntry(entry.getKey()));
				// Each file is read fully into memory by readFile before being written to the
				// entry.
				zipOutputStream.write(commonWebService.readFile(entry.getValue()));
				zipOutputStream.closeEntry();
			}
			zipOutputStream.finish();
			zipOutputStream.flush();
		} catch (Exception e) {
			// If the failure happens after output has started, sendExportError can only log it.
			this.sendExportError(response, "导出空间文档失败", e);
		}
	}

	/**
	 * 内容中引用的本空间图片文件打包到 files/ 下，内容改为 ./files/ 相对地址（importSpaceDoc 按相对地址重新上传）
	 */
	private Map<String, WikiPageFile> packImageFiles(Long spaceId, Collection<WikiPageContent> contents) {
		// Maps each file's public access URL, as the storage handler builds it, to its record;
		// every file of the space not purged (delFlag other than 2) is included, recycled ones as
		// well.
		Map<String, WikiPageFile> fileMap = new HashMap<>();
		wikiPageFileService.list(new LambdaQueryWrapper<WikiPageFile>().eq(WikiPageFile::getSpaceId, spaceId).ne(WikiPageFile::getDelFlag, 2))
				.forEach(x -> fileMap.put(StorageRouter.getHandler(x.getStorageType()).resolveAccessUrl(x.getUuid(), x.getFileUrl()), x));
		Map<String, WikiPageFile> packedFiles = new LinkedHashMap<>();
		// Two alternatives: group 1 captures an HTML img src in single or double quotes, group 2
		// the target of a Markdown image.
		Pattern pattern = Pattern.compile("<img[^>]+src\\s*=\\s*['\"]([^'\"]+)['\"][^>]*>|!\\[[^\\]]*\\]\\(([^\\)]+)\\)");
		for (WikiPageContent content : contents) {
			// Matching runs over the original text while replacements go into a separate copy, so
			// match positions stay valid; null content is matched as an empty string and stays
			// null.
			Matcher matcher = pattern.matcher(StringUtils.defaultString(content.getContent()));
			String text = content.getContent();
			while (matcher.find()) {
				// Group 1 is null when the Markdown alternative matched, so group 2 is used
				// instead.
				String src = Optional.ofNullable(matcher.group(1)).orElse(matcher.group(2));
				WikiPageFile file = fileMap.get(src);
				if (file != null) {
					// Every occurrence of the URL is replaced; an img whose src maps to a file
					// with uuid abc ends up as src="./files/abc", and the zip gets an entry
					// files/abc.
					text = text.replace(src, "./files/" + file.getUuid());
					// Keyed by zip path, so an image used on several pages is packed only once.
					packedFiles.put("files/" + file.getUuid(), file);
				}
			}
			content.setContent(text);
		}
		return packedFiles;
	}

	/**
	 * 处理粘贴的内容：把外部图片下载保存为页面（或文集）文件，并替换内容中的图片地址
	 */
	public Result<String> analysisPastData(AnalysisPastDataParam param) {
		String content = param.getPastData();
		// Blank input is returned unchanged without any checks.
		if (StringUtils.isBlank(content)) {
			return ApiResult.ok(content);
		}
		// With a page id the caller needs edit rights on the page, and the page's space id
		// replaces whatever spaceId the request carried.
		if (param.getPageId() != null) {
			WikiPage wikiPage = wikiPageService.getById(param.getPageId());
			WikiSpace wikiSpace = this.getPageSpace(wikiPage);
			if (wikiSpace == null) {
				return ApiResult.warn(ErrorMessage.DOCUMENT_NOT_FOUND_OR_DELETED);
			}
			if (!this.canEditPage(wikiSpace, wikiPage)) {
				return ApiResult.warn(ErrorMessage.NO_PERMISSION_TO_EDIT_ARTICLE);
			}
			param.setSpaceId(wikiPage.getSpaceId());
		}
		// editorType 2 (Markdown) captures the image target up to whitespace or ')'; any other
		// type captures an HTML img src.
		Pattern pattern = Objects.equals(param.getEditorType(), 2)
				? Pattern.compile("!\\[[^\\]]*\\]\\(([^\\)\\s]+)")
				: Pattern.compile("<img[^>]+src\\s*=\\s*['\"]([^'\"]+)['\"]");
		// Files count as integrate files only when an integrateId is given without a pageId;
		// otherwise they are page files.
		FileCategory category = param.getIntegrateId() != null && param.getPageId() == null ? FileCategory.INTEGRATE_FILES : FileCategory.PAGE_FILES;
		String domainUri = UserContext.getRequestDomainUri();
		Map<String, String> uploadMap = new HashMap<>();
		Matcher matcher = pattern.matcher(content);
		while (matcher.find()) {
			// The match is HTML-unescaped before download (&amp; becomes &), while the raw matched
			// text stays the replacement key.
			String imageUrl = HtmlUtil.unescape(matcher.group(1));
			// Skips URLs already uploaded, URLs that do not start with http, and URLs on the
			// request's own domain or IP.
			if (uploadMap.containsKey(matcher.group(1)) || !ProtectedContentUtils.isStartHttp(imageUrl)
					|| (domainUri != null && ProtectedContentUtils.isSameDomainOrIp(imageUrl, domainUri))) {
				continue;
			}
			try {
				// 10000 ms timeout per image.
				HttpResponse httpResponse = ProtectedContentUtils.downloadFile(imageUrl, 10000);
				// A non-OK response leaves the original URL in the content.
				if (!httpResponse.isOk()) {
					continue;
				}
				String extName = ProtectedContentUtils.getImageExtName(imageUrl, httpResponse.header("Content-Disposition"));
				WikiPageFile wikiPageFile = new WikiPageFile();
				wikiPageFile.setSpaceId(param.getSpaceId());
				wikiPageFile.setPageId(param.getPageId());
				wikiPageFile.setIntegrateId(param.getIntegrateId());
				// The stored file URL is read back from wikiPageFile after the upload, so the
				// entity passed in must be the one used for the replacement.
				ApiResult<?> fileResult = wikiPageFileService.uploadPageFile(category, FileSource.PASTE_FILES, wikiPageFile,
						new InMemoryMultipartFile("image." + extName, httpResponse.bodyBytes()));
				if (fileResult.isOk()) {
					uploadMap.put(matcher.group(1), wikiPageFile.getFileUrl());
				}
			} catch (Exception e) {
				// Download or upload failures are only logged; the image keeps its original URL.
				logger.info("下载粘贴内容中的图片失败：{}, {}", imageUrl, e.getMessage());
			}
		}
		// Replacements happen after the loop so matching is not disturbed; each key is replaced
		// everywhere it occurs in the content.
		for (Map.Entry<String, String> entry : uploadMap.entrySet()) {
			content = content.replace(entry.getKey(), entry.getValue());
		}
		return ApiResult.ok(content);
	}

	/**
	 * 回收站列表，需要空间编辑权限
	 */
	public Result<List<WikiPageVo>> recycleList(PageRecycleListParam param) {
		WikiSpace wikiSpace = this.getLiveSpace(param.getSpaceId());
		if (wikiSpace == null) {
			return ApiResult.warn(ErrorMessage.SPECIFIED_SPACE_NOT_FOUND);
		}
		// The recycle bin needs edit rights on the space, not just view rights.
		if (!userDataAuthService.canEditData(wikiSpace.getId(), wikiSpace.getCreateUserId())) {
			return ApiResult.warn(ErrorMessage.NO_PERMISSION_TO_VIEW_SPACE_ARTICLE_LIST);
		}
		// Defaults to page 1 with 20 rows when the request omits them.
		Page<WikiPage> page = new Page<>(Optional.ofNullable(param.getPageNum()).orElse(1L), Optional.ofNullable(param.getPageSize()).orElse(20L));
		wikiPageService.page(page, new LambdaQueryWrapper<WikiPage>()
				.eq(WikiPage::getSpaceId, wikiSpace.getId())
				.eq(WikiPage::getDelFlag, 1)
				.orderByDesc(WikiPage::getUpdateTime));
		// convert maps the records to view objects and keeps the paging totals.
		return ApiResult.ok(page.convert(WikiPageVo::new));
	}

	/**
	 * 页面详情；fromEdit 为编辑页面打开时返回草稿内容且不计浏览
	 */
	@Transactional(rollbackFor = Exception.class)
	public Result<WikiPageContentVo> detail(PageDetailParam param) {
		DocUserDetails currentUser = UserContext.getCurrentUser();
		WikiPageContentVo contentVo = new WikiPageContentVo();
		// Version path: page data and content come from the version row; nothing is counted as a
		// view and no draft logic applies.
		if (param.getVersion() != null) {
			WikiPageVersion pageVersion = wikiPageVersionService.findLatestVersion(param.getId(), param.getVersion());
			WikiSpace wikiSpace = this.getVersionSpace(pageVersion);
			if (wikiSpace == null) {
				return ApiResult.warn(ErrorMessage.DOCUMENT_NOT_FOUND_OR_DELETED);
			}
			// The version row is turned into a WikiPage so the same permission checks can be
			// applied to it.
			WikiPage wikiPage = pageVersion.toWikiPage();
			if (!userDataAuthService.canAccessDataByType(wikiSpace.getId(), wikiPage.getId(), wikiSpace.getType(), wikiSpace.getCreateUserId())) {
				return ApiResult.warn(ErrorMessage.NO_PERMISSION_TO_VIEW_ARTICLE_DETAILS);
			}
			contentVo.setWikiPage(wikiPage);
			contentVo.setContent(pageVersion.getContent());
			contentVo.setCanEdit(this.canEditPage(wikiSpace, wikiPage));
			// Delete rights equal edit rights.
			contentVo.setCanDelete(contentVo.isCanEdit());
			this.fillWordCount(contentVo, pageVersion.getPreview());
			this.fillApiEnv(contentVo, wikiSpace, wikiPage.getEditorType());
			return ApiResult.ok(contentVo);
		}
		WikiPage wikiPage = wikiPageService.getById(param.getId());
		WikiSpace wikiSpace = this.getPageSpace(wikiPage);
		if (wikiSpace == null) {
			return ApiResult.warn(ErrorMessage.DOCUMENT_NOT_FOUND_OR_DELETED);
		}
		// Two checks: a space-level one on the space type, then the page-level one.
		if (!userDataAuthService.hasDataAuthOfKind(wikiSpace.getId(), wikiSpace.getCreateUserId(), wikiSpace.getType())) {
			return ApiResult.warn(ErrorMessage.NO_PERMISSION_TO_VIEW_SPACE_ARTICLE_DETAILS);
		}
		if (!userDataAuthService.canAccessDataByType(wikiSpace.getId(), wikiPage.getId(), wikiSpace.getType(), wikiSpace.getCreateUserId())) {
			return ApiResult.warn(ErrorMessage.NO_PERMISSION_TO_VIEW_ARTICLE_DETAILS);
		}
		WikiPageContent pageContent = wikiPageContentService.findPageContent(wikiSpace.getId(), wikiPage.getId());
		// Status 2 or 3 means the page has draft content waiting to be published.
		boolean waitRelease = NumberHelper.equalsAny(wikiPage.getReleaseStatus(), 2, 3);
		String content = null;
		String preview = null;
		if (pageContent != null) {
			content = pageContent.getContent();
			preview = pageContent.getPreview();
			// The draft replaces the published content when opened from the editor or when nothing
			// has been published yet; a viewer of a status 3 page sees the published version, a
			// status 2 page with no content shows its draft.
			if (waitRelease && pageContent.getEditContent() != null && (param.isFromEdit() || content == null)) {
				content = pageContent.getEditContent();
			}
		}
		// 引用页面展示被引用页面的内容
		if (Objects.equals(wikiPage.getEditorType(), 10) && StringUtils.isNotBlank(content)) {
			PageContentQuote pageContentQuote = JSON.parseObject(content, PageContentQuote.class);
			WikiPage quotePage = wikiPageService.getById(pageContentQuote.getPageId());
			if (quotePage != null && !quotePage.isRemoved()) {
				contentVo.setQuotePageId(quotePage.getId());
				contentVo.setQuoteSpaceId(quotePage.getSpaceId());
				content = wikiPageContentService.getContentText(quotePage.getSpaceId(), quotePage.getId());
			}
		}
		contentVo.setWikiPage(wikiPage);
		contentVo.setContent(content);
		contentVo.setWaitRelease(waitRelease);
		contentVo.setCanEdit(this.canEditPage(wikiSpace, wikiPage));
		contentVo.setCanDelete(contentVo.isCanEdit());
		// The total number of users who favourited the page, not a flag for the current user.
		contentVo.setFavorite(wikiPageFavoriteService.countFavorites(wikiPage.getId()));
		// selfZan is 1 when the current user has a like row with yn 1 on this page.
		long selfZan = wikiPageZanService.count(new LambdaQueryWrapper<WikiPageZan>()
				.eq(WikiPageZan::getPageId, wikiPage.getId())
				.eq(WikiPageZan::getCreateUserId, currentUser.getUserId())
				.eq(WikiPageZan::getYn, 1));
		contentVo.setSelfZan(selfZan > 0 ? 1 : 0);
		contentVo.setPageTags(wikiPageTagsService.listTagsByPage(wikiPage.getId(), null));
		// Counts are taken from the preview text, not the raw content.
		this.fillWordCount(contentVo, preview);
		this.fillApiEnv(contentVo, wikiSpace, wikiPage.getEditorType());
		// Opens from the editor are not counted as views.
		if (!param.isFromEdit()) {
			// 浏览量与浏览记录
			wikiPageMapper.addViewNum(wikiPage.getId());
			visitStatService.recordActionFlow(PageStatColumn.VISIT_COUNT, wikiPage.getSpaceId(), wikiPage.getId(), currentUser.getUserId());
			// Open-API callers are logged with share type OPEN_API, everyone else as INNER.
			ShareType shareType = currentUser.isOpenApi() ? ShareType.OPEN_API : ShareType.INNER;
			pageViewLogService.savePageView(PageViewLog.of(PageQuoteDetail.from(wikiPage, null, true), currentUser, shareType));
		}
		return ApiResult.ok(contentVo);
	}

	/**
	 * 页面的附件列表
	 */
	public Result<List<WikiPageFileVo>> pageFiles(PageIdParam param) {
		WikiPage wikiPage = wikiPageService.getById(param.getPageId());
		WikiSpace wikiSpace = this.getPageSpace(wikiPage);
		if (wikiSpace == null) {
			return ApiResult.warn(ErrorMessage.DOCUMENT_NOT_FOUND_OR_DELETED);
		}
		if (!this.canViewPage(wikiSpace, wikiPage)) {
			return ApiResult.warn(ErrorMessage.NO_PERMISSION_TO_VIEW_ARTICLE_DETAILS);
		}
		// Only files the user uploaded as attachments (not images saved from pasted content),
		// newest first.
		List<WikiPageFile> fileList = wikiPageFileService.list(new LambdaQueryWrapper<WikiPageFile>()
				.eq(WikiPageFile::getPageId, wikiPage.getId())
				.eq(WikiPageFile::getDelFlag, 0)
				.eq(WikiPageFile::getFileSource, FileSource.UPLOAD_FILES.getSource())
				.orderByDesc(WikiPageFile::getId));
		Long[] userIds = fileList.stream().map(WikiPageFile::getCreateUserId).filter(Objects::nonNull).distinct().toArray(Long[]::new);
		Map<Long, UserInfo> userMap = userIds.length == 0 ? Collections.emptyMap() : userInfoService.mapUsersById(userIds);
		List<WikiPageFileVo> fileVos = fileList.stream().map(file -> {
			WikiPageFileVo fileVo = new WikiPageFileVo(file);
			UserInfo userInfo = userMap.get(file.getCreateUserId());
			if (userInfo != null) {
				fileVo.setAvatar(userInfo.getAvatar());
			}
			return fileVo;
		}).collect(Collectors.toList());
		return ApiResult.ok(fileVos);
	}

	/**
	 * 收藏或取消收藏页面
	 */
	public Result<Object> pageFavorite(PageFavoriteUpdateParam param) {
		DocUserDetails currentUser = UserContext.getCurrentUser();
		WikiPage wikiPage = wikiPageService.getById(param.getPageId());
		if (wikiPage == null || wikiPage.isRemoved()) {
			return ApiResult.warn(ErrorMessage.DOCUMENT_NOT_FOUND_OR_DELETED);
		}
		// getOne with false returns the first row instead of raising an error when a user has
		// several favourite rows for one page.
		WikiPageFavorite favorite = wikiPageFavoriteService.getOne(new LambdaQueryWrapper<WikiPageFavorite>()
				.eq(WikiPageFavorite::getPageId, wikiPage.getId())
				.eq(WikiPageFavorite::getUserId, currentUser.getUserId()), false);
		// Any value other than 1 means removing the favourite.
		Integer favoriteValue = Objects.equals(param.getFavorite(), 1) ? 1 : 0;
		WikiPageFavorite saveFavorite = new WikiPageFavorite();
		saveFavorite.setPageId(wikiPage.getId());
		saveFavorite.setUserId(currentUser.getUserId());
		saveFavorite.setFavorite(favoriteValue);
		// Reusing the existing id makes toggling update the same row instead of adding rows.
		if (favorite != null) {
			saveFavorite.setId(favorite.getId());
		}
		wikiPageFavoriteService.saveOrUpdate(saveFavorite);
		// The statistic is only recorded on a change to favourite: a new row or 0→1 counts, a
		// repeated 1→1 does not.
		if (favoriteValue == 1 && (favorite == null || !Objects.equals(favorite.getFavorite(), 1))) {
			visitStatService.recordActionFlow(PageStatColumn.FAVORITE_NUM, wikiPage.getSpaceId(), wikiPage.getId(), currentUser.getUserId());
		}
		return ApiResult.ok();
	}

	/**
	 * 拖动页面：修改父级及排序；beforeSeq 为目标位置前一个的序号，afterSeq 为后一个的序号
	 */
	@Transactional(rollbackFor = Exception.class)
	public Result<Object> changeParent(PageChangeParentParam param) {
		// Making a page its own parent is rejected before any lookup; a null parent becomes the
		// root (0) next.
		if (Objects.equals(param.getId(), param.getParentId())) {
			return ApiResult.warn(ErrorMessage.PARENT_PAGE_CANNOT_BE_CURRENT_DOC);
		}
		Long parentId = Optional.ofNullable(param.getParentId()).orElse(0L);
		if (param.getVersion() != null) {
			WikiPageVersion pageVersion = wikiPageVersionService.findLatestVersion(param.getId(), param.getVersion());
			WikiSpace wikiSpace = this.getVersionSpace(pageVersion);
			if (wikiSpace == null) {
				return ApiResult.warn(ErrorMessage.DOCUMENT_NOT_FOUND_OR_DELETED);
			}
			if (!this.canEditPage(wikiSpace, pageVersion.toWikiPage())) {
				return ApiResult.warn(ErrorMessage.NO_PERMISSION_TO_EDIT_ARTICLE);
			}
			Long versionId = pageVersion.getVersionId();
			Long spaceId = pageVersion.getSpaceId();
			Integer seqNo;
			// afterSeq takes the next sibling's number, beforeSeq one past the previous sibling,
			// and with neither the page goes after the last sibling; dropping between siblings 3
			// and 4 gives afterSeq 4 or beforeSeq 3, both yielding seq 4. The first two cases call
			// updateAfterSeq for that parent and number before the page is written.
			if (param.getAfterSeq() != null) {
				seqNo = param.getAfterSeq();
				wikiPageVersionMapper.updateAfterSeq(versionId, spaceId, parentId, seqNo);
			} else if (param.getBeforeSeq() != null) {
				seqNo = param.getBeforeSeq() + 1;
				wikiPageVersionMapper.updateAfterSeq(versionId, spaceId, parentId, seqNo);
			} else {
				seqNo = Optional.ofNullable(wikiPageVersionMapper.getLastSeq(versionId, spaceId, parentId)).orElse(0) + 1;
			}
			WikiPageVersion updateVersion = new WikiPageVersion();
			updateVersion.setId(pageVersion.getId());
			updateVersion.setParentId(parentId);
			updateVersion.setSeqNo(seqNo);
			wikiPageVersionService.updateById(updateVersion);
			// Renumbers the new parent's children after the page has taken its place, and the old
			// parent's when the parent changed.
			wikiPageVersionMapper.updateChildrenSeq(versionId, spaceId, parentId);
			if (!Objects.equals(pageVersion.getParentId(), parentId)) {
				wikiPageVersionMapper.updateChildrenSeq(versionId, spaceId, pageVersion.getParentId());
			}
			return ApiResult.ok();
		}
		WikiPage wikiPage = wikiPageService.getById(param.getId());
		WikiSpace wikiSpace = this.getPageSpace(wikiPage);
		if (wikiSpace == null) {
			return ApiResult.warn(ErrorMessage.DOCUMENT_NOT_FOUND_OR_DELETED);
		}
		if (!this.canEditPage(wikiSpace, wikiPage)) {
			return ApiResult.warn(ErrorMessage.NO_PERMISSION_TO_EDIT_ARTICLE);
		}
		// The new parent must be live and in the same space, or the root.
		if (!this.isParentInSpace(wikiPage.getSpaceId(), parentId)) {
			return ApiResult.warn(ErrorMessage.SPACE_AND_PARENT_PAGE_MISMATCH);
		}
		// Rejects moving a page under its own descendant; for A→B→C, moving A under C fails
		// because C is in A's subtree {A, B, C}.
		if (parentId > 0 && this.collectPageIds(wikiPage.getSpaceId(), wikiPage.getId(), 0).contains(parentId)) {
			return ApiResult.warn(ErrorMessage.PARENT_PAGE_CANNOT_BE_CURRENT_DOC);
		}
		Long spaceId = wikiPage.getSpaceId();
		Integer seqNo;
		if (param.getAfterSeq() != null) {
			seqNo = param.getAfterSeq();
			wikiPageMapper.updateAfterSeq(spaceId, parentId, seqNo);
		} else if (param.getBeforeSeq() != null) {
			seqNo = param.getBeforeSeq() + 1;
			wikiPageMapper.updateAfterSeq(spaceId, parentId, seqNo);
		} else {
			seqNo = Optional.ofNullable(wikiPageMapper.getLastSeq(spaceId, parentId)).orElse(0) + 1;
		}
		WikiPage updatePage = new WikiPage();
		updatePage.setId(wikiPage.getId());
		updatePage.setParentId(parentId);
		updatePage.setSeqNo(seqNo);
		wikiPageService.updateById(updatePage);
		wikiPageMapper.updateChildrenSeq(spaceId, parentId);
		// The old parent is renumbered and page users are notified only when the parent actually
		// changed, not for reorders within one parent.
		if (!Objects.equals(wikiPage.getParentId(), parentId)) {
			wikiPageMapper.updateChildrenSeq(spaceId, Optional.ofNullable(wikiPage.getParentId()).orElse(0L));
			userMessageService.notifyWikiPageUsers(wikiPage, WikiNotifyType.WIKI_PAGE_PARENT);
		}
		return ApiResult.ok();
	}

	/**
	 * 删除页面及其子页面到回收站；指定版本时删除该版本中的页面
	 */
	@Transactional(rollbackFor = Exception.class)
	public Result<Object> deletePages(PageDeleteParam param) {
		DocUserDetails currentUser = UserContext.getCurrentUser();
		if (param.getVersion() != null) {
			// Version path: marks the page and its descendants as removed (yn 0) within that
			// version only; live pages are untouched.
			WikiPageVersion pageVersion = wikiPageVersionService.findLatestVersion(param.getPageId(), param.getVersion());
			WikiSpace wikiSpace = this.getVersionSpace(pageVersion);
			if (wikiSpace == null) {
				return ApiResult.warn(ErrorMessage.DOCUMENT_NOT_FOUND_OR_DELETED);
			}
			if (!this.canEditPage(wikiSpace, pageVersion.toWikiPage())) {
				return ApiResult.warn(ErrorMessage.NO_PERMISSION_TO_DELETE_ARTICLE);
			}
			List<WikiPageVersion> versionPages = wikiPageVersionService.list(new LambdaQueryWrapper<WikiPageVersion>()
					.eq(WikiPageVersion::getVersionId, pageVersion.getVersionId())
					.eq(WikiPageVersion::getSpaceId, pageVersion.getSpaceId())
					.eq(WikiPageVersion::getYn, 1)
					.select(WikiPageVersion::getPageId, WikiPageVersion::getParentId));
			// The child map is built from the version's own rows, with a null parent counted as
			// the root 0.
			Set<Long> pageIds = this.collectSubtree(pageVersion.getPageId(), versionPages.stream()
					.collect(Collectors.groupingBy(x -> Optional.ofNullable(x.getParentId()).orElse(0L),
							Collectors.mapping(WikiPageVersion::getPageId, Collectors.toList()))));
			LambdaUpdateWrapper<WikiPageVersion> updateWrapper = new LambdaUpdateWrapper<>();
			updateWrapper.set(WikiPageVersion::getYn, 0);
			updateWrapper.set(WikiPageVersion::getModified, new Date());
			updateWrapper.set(WikiPageVersion::getModifyUserId, currentUser.getUserId());
			updateWrapper.set(WikiPageVersion::getModifyUser, currentUser.getUsername());
			updateWrapper.eq(WikiPageVersion::getVersionId, pageVersion.getVersionId());
			updateWrapper.in(WikiPageVersion::getPageId, pageIds);
			wikiPageVersionService.update(updateWrapper);
			return ApiResult.ok();
		}
		WikiPage wikiPage = wikiPageService.getById(param.getPageId());
		WikiSpace wikiSpace = this.getPageSpace(wikiPage);
		if (wikiSpace == null) {
			return ApiResult.warn(ErrorMessage.DOCUMENT_NOT_FOUND_OR_DELETED);
		}
		if (!this.canEditPage(wikiSpace, wikiPage)) {
			return ApiResult.warn(ErrorMessage.NO_PERMISSION_TO_DELETE_ARTICLE);
		}
		// Only descendants that are still live are collected; descendants already in the recycle
		// bin keep their own state.
		Set<Long> pageIds = this.collectPageIds(wikiSpace.getId(), wikiPage.getId(), 0);
		// delFlag 1 puts the whole subtree into the recycle bin.
		this.updateDelFlag(pageIds, 1, currentUser);
		// Closes the gap in the former siblings' sequence numbers.
		wikiPageMapper.updateChildrenSeq(wikiSpace.getId(), Optional.ofNullable(wikiPage.getParentId()).orElse(0L));
		// Drops the edit lock of the top page only.
		CacheHelper.remove(this.lockKey(wikiPage.getId()));
		userMessageService.notifyWikiPageUsers(wikiPage, WikiNotifyType.WIKI_PAGE_DELETE);
		wikiWebhookNotifier.notify(DocOperation.DELETE, currentUser, wikiSpace, wikiPage, UserContext.getRequestDomainUri());
		return ApiResult.ok();
	}

	/**
	 * 从回收站恢复页面及其一同删除的子页面，父页面已删除时恢复到根目录
	 */
	@Transactional(rollbackFor = Exception.class)
	public Result<Object> restorePages(String pageIds) {
		DocUserDetails currentUser = UserContext.getCurrentUser();
		for (Long pageId : this.splitIds(pageIds)) {
			WikiPage wikiPage = wikiPageService.getById(pageId);
			// Ids that do not exist or are not in the recycle bin are skipped silently.
			if (wikiPage == null || !Objects.equals(wikiPage.getDelFlag(), 1)) {
				continue;
			}
			WikiSpace wikiSpace = this.getLiveSpace(wikiPage.getSpaceId());
			if (wikiSpace == null || !this.canEditPage(wikiSpace, wikiPage)) {
				return ApiResult.warn(ErrorMessage.NO_PERMISSION_TO_RESTORE_ARTICLE);
			}
			// The page returns under its old parent unless that parent is missing, recycled or
			// purged, in which case it goes to the root.
			Long parentId = Optional.ofNullable(wikiPage.getParentId()).orElse(0L);
			if (parentId > 0) {
				WikiPage parentPage = wikiPageService.getById(parentId);
				if (parentPage == null || parentPage.isRemoved()) {
					parentId = 0L;
				}
			}
			// Descendants still at delFlag 1 are restored together with the page.
			Set<Long> restoreIds = this.collectPageIds(wikiSpace.getId(), wikiPage.getId(), 1);
			this.updateDelFlag(restoreIds, 0, currentUser);
			WikiPage updatePage = new WikiPage();
			updatePage.setId(wikiPage.getId());
			updatePage.setParentId(parentId);
			// Appended after the last sibling of the chosen parent.
			updatePage.setSeqNo(Optional.ofNullable(wikiPageMapper.getLastSeq(wikiSpace.getId(), parentId)).orElse(0) + 1);
			wikiPageService.updateById(updatePage);
		}
		return ApiResult.ok();
	}

	/**
	 * 从回收站彻底删除，同时删除页面授权与AI知识库中的文档
	 */
	@Transactional(rollbackFor = Exception.class)
	public Result<Object> recycleDelete(RecycleDeletePageParam param) {
		DocUserDetails currentUser = UserContext.getCurrentUser();
		Map<Long, List<String>> aiDeleteMap = new HashMap<>();
		for (Long pageId : this.splitIds(param.getPageIds())) {
			WikiPage wikiPage = wikiPageService.getById(pageId);
			// Skips pages not in the recycle bin and, when a spaceId is given, pages of other
			// spaces.
			if (wikiPage == null || !Objects.equals(wikiPage.getDelFlag(), 1)
					|| (param.getSpaceId() != null && !Objects.equals(param.getSpaceId(), wikiPage.getSpaceId()))) {
				continue;
			}
			// Uses getById instead of getLiveSpace, so pages of a removed space can still be
			// purged.
			WikiSpace wikiSpace = wikiSpaceService.getById(wikiPage.getSpaceId());
			if (wikiSpace == null || !this.canEditPage(wikiSpace, wikiPage)) {
				return ApiResult.warn(ErrorMessage.NO_PERMISSION_TO_DELETE_ARTICLE);
			}
			Set<Long> deleteIds = this.collectPageIds(wikiSpace.getId(), wikiPage.getId(), 1);
			// delFlag 2 marks the pages as purged; the rows stay in the table.
			this.updateDelFlag(deleteIds, 2, currentUser);
			// initDataAuth is called for each purged page id.
			deleteIds.forEach(userDataAuthService::initDataAuth);
			if (Objects.equals(wikiSpace.getAiSyncEnable(), 1) && StringUtils.isNotBlank(wikiSpace.getAiKbId())) {
				// Ids are collected per space as strings, only for spaces with AI sync enabled and
				// a knowledge-base id.
				aiDeleteMap.computeIfAbsent(wikiSpace.getId(), k -> new LinkedList<>()).addAll(deleteIds.stream().map(String::valueOf).collect(Collectors.toList()));
			}
		}
		// AI deletions run after the loop, one call per space, and only when the local AI service
		// reports itself active.
		if (MapUtils.isNotEmpty(aiDeleteMap) && localAiSearch.isActive()) {
			aiDeleteMap.forEach((spaceId, ids) -> localAiSearch.deleteFile(wikiSpaceService.getById(spaceId).getAiKbId(), ids));
		}
		return ApiResult.ok();
	}

	/**
	 * 复制单个页面到指定空间、父页面下，名称追加“副本”
	 */
	@Transactional(rollbackFor = Exception.class)
	public Result<WikiPage> copy(PageCopyParam param) {
		WikiPage sourcePage = wikiPageService.getById(param.getSourcePageId());
		WikiSpace sourceSpace = this.getPageSpace(sourcePage);
		if (sourceSpace == null) {
			return ApiResult.warn(ErrorMessage.DOCUMENT_NOT_FOUND_OR_DELETED);
		}
		if (!this.canViewPage(sourceSpace, sourcePage)) {
			return ApiResult.warn(ErrorMessage.NO_PERMISSION_TO_VIEW_SOURCE_ARTICLE);
		}
		Long targetSpaceId = Optional.ofNullable(param.getSpaceId()).orElse(sourcePage.getSpaceId());
		// Without a parent in the request the copy lands under the source's own parent, beside the
		// original.
		Long targetParentId = param.getParentId() != null ? param.getParentId() : Optional.ofNullable(sourcePage.getParentId()).orElse(0L);
		WikiSpace targetSpace = this.getLiveSpace(targetSpaceId);
		if (targetSpace == null || !this.canCreateIn(targetSpace, targetParentId)) {
			return ApiResult.warn(ErrorMessage.NO_EDIT_PERMISSION_FOR_TARGET_SPACE);
		}
		// The name gets the localized copy label in parentheses, e.g. "Guide" becomes "Guide(" +
		// label + ")".
		String name = sourcePage.getName() + "(" + MessageUtil.getMessage(ErrorMessage.COPY) + ")";
		ApiResult<WikiPage> result = this.copyPage(sourcePage, targetSpaceId, targetParentId, name);
		if (result.isOk()) {
			// The action is logged on the source page, not on the copy.
			pageActionLogService.recordPageAction(sourcePage.getSpaceId(), sourcePage.getId(), PageOperation.COPY_PAGE);
		}
		return result;
	}

	/**
	 * 编辑保存页面；id为空时新建。version 不为空时修改该版本中的页面
	 * <p>fromEditor 为编辑器保存，需检查编辑锁
	 */
	@Transactional(rollbackFor = Exception.class)
	public ApiResult<WikiPage> updatePage(WikiPage wikiPage, PageUpdateParam param, boolean fromEditor) {
		DocUserDetails currentUser = UserContext.getCurrentUser();
		// A version in the request takes precedence; otherwise a null or non-positive id means
		// creating a page.
		if (param.getVersion() != null) {
			return this.updateVersionPage(wikiPage, param, currentUser);
		}
		if (wikiPage.getId() == null || wikiPage.getId() <= 0) {
			return this.createPage(wikiPage, param, currentUser);
		}
		WikiPage dbPage = wikiPageService.getById(wikiPage.getId());
		WikiSpace wikiSpace = this.getPageSpace(dbPage);
		if (wikiSpace == null) {
			return ApiResult.warn(ErrorMessage.DOCUMENT_NOT_FOUND_OR_DELETED);
		}
		if (!this.canEditPage(wikiSpace, dbPage)) {
			return ApiResult.warn(ErrorMessage.NO_PERMISSION_TO_EDIT_ARTICLE);
		}
		// The lock is only checked for editor saves; savePage passes false and skips it.
		if (fromEditor) {
			DocUserDetails lockUser = this.getOtherLockUser(dbPage.getId(), currentUser);
			if (lockUser != null) {
				return ApiResult.warn(ErrorMessage.PAGE_BEING_EDITED_BY, lockUser.getUsername());
			}
		}
		// Null content means a metadata-only save: no history snapshot and no change to the
		// release status.
		if (param.getContent() != null) {
			WikiPageContent oldContent = wikiPageContentService.findPageContent(dbPage.getSpaceId(), dbPage.getId());
			// 内容有变化时记录历史
			if (oldContent != null && StringUtils.isNotBlank(oldContent.getContent()) && !Objects.equals(oldContent.getContent(), param.getContent())) {
				wikiPageHistoryService.createHistorySnapshot(null, dbPage, oldContent);
			}
		}
		// A partial entity for the update, while dbPage is kept in step so the returned page and
		// the notifications carry the new values.
		WikiPage updatePage = new WikiPage();
		updatePage.setId(dbPage.getId());
		if (StringUtils.isNotBlank(wikiPage.getName())) {
			updatePage.setName(wikiPage.getName().trim());
			dbPage.setName(updatePage.getName());
		}
		if (wikiPage.getEditorType() != null) {
			updatePage.setEditorType(wikiPage.getEditorType());
			dbPage.setEditorType(wikiPage.getEditorType());
		}
		if (StringUtils.isNotBlank(wikiPage.getFileExtension())) {
			updatePage.setFileExtension(wikiPage.getFileExtension());
			dbPage.setFileExtension(wikiPage.getFileExtension());
		}
		updatePage.setUpdateTime(new Date());
		updatePage.setUpdateUserId(currentUser.getUserId());
		updatePage.setUpdateUserName(currentUser.getUsername());
		// Keeps the stored status unless content is written below.
		Integer releaseStatus = dbPage.getReleaseStatus();
		if (param.getContent() != null) {
			releaseStatus = this.writeContent(wikiSpace, dbPage, param.getContent(), param.getPreview(), param.isRelease(), dbPage.getReleaseStatus());
			updatePage.setReleaseStatus(releaseStatus);
		}
		wikiPageService.updateById(updatePage);
		dbPage.setReleaseStatus(releaseStatus);
		dbPage.setUpdateTime(updatePage.getUpdateTime());
		dbPage.setUpdateUserId(updatePage.getUpdateUserId());
		dbPage.setUpdateUserName(updatePage.getUpdateUserName());
		visitStatService.recordActionFlow(PageStatColumn.UPDATE_PAGE_NUM, dbPage.getSpaceId(), dbPage.getId(), currentUser.getUserId());
		userMessageService.notifyWikiPageUsers(dbPage, WikiNotifyType.WIKI_PAGE_UPDATE);
		// Counts as published when content was written and the resulting status is neither 2 nor
		// 3, i.e. 0 or 1; only then is AI sync run.
		boolean published = param.getContent() != null && !NumberHelper.equalsAny(releaseStatus, 2, 3);
		// The webhook reports PUBLISH only when release was requested in a space with release
		// control; otherwise UPDATE.
		DocOperation operation = param.isRelease() && Objects.equals(wikiSpace.getReleaseControl(), 1) ? DocOperation.PUBLISH : DocOperation.UPDATE;
		wikiWebhookNotifier.notify(operation, currentUser, wikiSpace, dbPage, UserContext.getRequestDomainUri());
		if (published) {
			this.syncAiContent(wikiSpace, dbPage, param.getContent(), param.getPreview());
		}
		return ApiResult.ok(dbPage);
	}

	/**
	 * 保存页面及内容；page.id 为空时新建，新建后id写回 page
	 */
	@Transactional(rollbackFor = Exception.class)
	public ApiResult<WikiPage> savePage(WikiPage page, String content, String preview) {
		PageUpdateParam updateParam = new PageUpdateParam();
		updateParam.setContent(content);
		updateParam.setPreview(preview);
		// A fresh PageUpdateParam carries no version, so this never takes the version path, and
		// fromEditor false skips the edit-lock check.
		return this.updatePage(page, updateParam, false);
	}

	/**
	 * 发布页面：未发布的草稿内容成为正式内容
	 */
	@Transactional(rollbackFor = Exception.class)
	public Result<WikiPage> releasePage(Long id) {
		DocUserDetails currentUser = UserContext.getCurrentUser();
		WikiPage wikiPage = wikiPageService.getById(id);
		WikiSpace wikiSpace = this.getPageSpace(wikiPage);
		if (wikiSpace == null) {
			return ApiResult.warn(ErrorMessage.DOCUMENT_NOT_FOUND_OR_DELETED);
		}
		if (!this.canEditPage(wikiSpace, wikiPage)) {
			return ApiResult.warn(ErrorMessage.NO_PERMISSION_TO_EDIT_ARTICLE);
		}
		// For a page with a pending draft, clearPageContent is called, the same step writeContent
		// takes when saving with release.
		if (NumberHelper.equalsAny(wikiPage.getReleaseStatus(), 2, 3)) {
			wikiPageContentService.clearPageContent(wikiPage.getSpaceId(), wikiPage.getId());
		}
		WikiPage updatePage = new WikiPage();
		updatePage.setId(wikiPage.getId());
		// Status becomes 1 whatever it was before, including 0 in spaces without release control.
		updatePage.setReleaseStatus(1);
		updatePage.setUpdateTime(new Date());
		updatePage.setUpdateUserId(currentUser.getUserId());
		updatePage.setUpdateUserName(currentUser.getUsername());
		wikiPageService.updateById(updatePage);
		wikiPage.setReleaseStatus(1);
		wikiWebhookNotifier.notify(DocOperation.PUBLISH, currentUser, wikiSpace, wikiPage, UserContext.getRequestDomainUri());
		// Content is read again after publishing so the AI knowledge base gets the published text.
		WikiPageContent pageContent = wikiPageContentService.findPageContent(wikiPage.getSpaceId(), wikiPage.getId());
		if (pageContent != null) {
			this.syncAiContent(wikiSpace, wikiPage, pageContent.getContent(), pageContent.getPreview());
		}
		return ApiResult.ok(wikiPage);
	}

	/**
	 * Renames a page, or its row in a named version; a blank name is rejected and the name is
	 * trimmed, so " Intro " becomes "Intro". The version path sets only the name and modified
	 * time.
	 */
	public Result<Object> updatePageTitle(PageUpdateTitleParam param) {
		if (StringUtils.isBlank(param.getName())) {
			return ApiResult.warn(ErrorMessage.TITLE_CANNOT_BE_EMPTY);
		}
		String name = param.getName().trim();
		if (param.getVersion() != null) {
			WikiPageVersion pageVersion = wikiPageVersionService.findLatestVersion(param.getId(), param.getVersion());
			WikiSpace wikiSpace = this.getVersionSpace(pageVersion);
			if (wikiSpace == null) {
				return ApiResult.warn(ErrorMessage.DOCUMENT_NOT_FOUND_OR_DELETED);
			}
			if (!this.canEditPage(wikiSpace, pageVersion.toWikiPage())) {
				return ApiResult.warn(ErrorMessage.NO_PERMISSION_TO_EDIT_ARTICLE);
			}
			WikiPageVersion updateVersion = new WikiPageVersion();
			updateVersion.setId(pageVersion.getId());
			updateVersion.setName(name);
			updateVersion.setModified(new Date());
			wikiPageVersionService.updateById(updateVersion);
			return ApiResult.ok();
		}
		WikiPage wikiPage = wikiPageService.getById(param.getId());
		WikiSpace wikiSpace = this.getPageSpace(wikiPage);
		if (wikiSpace == null) {
			return ApiResult.warn(ErrorMessage.DOCUMENT_NOT_FOUND_OR_DELETED);
		}
		if (!this.canEditPage(wikiSpace, wikiPage)) {
			return ApiResult.warn(ErrorMessage.NO_PERMISSION_TO_EDIT_ARTICLE);
		}
		wikiPageService.renamePage(wikiPage, name);
		return ApiResult.ok();
	}

	/**
	 * 单页分享设置，返回分享标识
	 */
	@Transactional(rollbackFor = Exception.class)
	public Result<Object> sharePage(PageShareParam param) {
		WikiPage wikiPage = wikiPageService.getById(param.getId());
		WikiSpace wikiSpace = this.getPageSpace(wikiPage);
		if (wikiSpace == null) {
			return ApiResult.warn(ErrorMessage.DOCUMENT_NOT_FOUND_OR_DELETED);
		}
		// Sharing requires canViewData on the space.
		if (!userDataAuthService.canViewData(wikiSpace.getId(), wikiSpace.getCreateUserId())) {
			return ApiResult.warn(ErrorMessage.ONLY_ADMIN_CAN_SHARE_SPACE_ARTICLE);
		}
		boolean share = Objects.equals(param.getShareFlag(), 1);
		// 未授权版本只能单页分享一个页面
		if (share && systemAuthService.isUpgradeExpired()) {
			Set<Long> sharePageIds = wikiPageService.listPageIds();
			if (CollectionUtils.isNotEmpty(sharePageIds) && !sharePageIds.contains(wikiPage.getId())) {
				return ApiResult.warn(ErrorMessage.VERSION_LIMIT_SINGLE_PAGE_SHARE);
			}
		}
		String uuid = StringUtils.trim(param.getUuid());
		// A custom uuid must not equal another page's uuid or any space's uuid.
		if (StringUtils.isNotBlank(uuid) && !Objects.equals(uuid, wikiPage.getUuid())) {
			long count = wikiPageService.count(new LambdaQueryWrapper<WikiPage>().eq(WikiPage::getUuid, uuid).ne(WikiPage::getId, wikiPage.getId()));
			if (count > 0) {
				return ApiResult.warn(ErrorMessage.PAGE_CODE_EXISTS);
			}
			count = wikiSpaceService.count(new LambdaQueryWrapper<WikiSpace>().eq(WikiSpace::getUuid, uuid));
			if (count > 0) {
				return ApiResult.warn(ErrorMessage.PAGE_CODE_USED_BY_SPACE);
			}
		} else {
			// A blank or unchanged uuid keeps the page's current one, generating a new id when the
			// page has none.
			uuid = StringUtils.defaultIfBlank(wikiPage.getUuid(), IdGenerator.generateId());
		}
		// The wrapper writes every listed column even when the value is null, so clearing the
		// password or expiry date takes effect.
		LambdaUpdateWrapper<WikiPage> updateWrapper = new LambdaUpdateWrapper<>();
		updateWrapper.set(WikiPage::getShareFlag, share ? 1 : 0);
		updateWrapper.set(WikiPage::getShareIncludeChildren, param.getShareIncludeChildren());
		// A blank password is stored as null.
		updateWrapper.set(WikiPage::getSharePassword, StringUtils.trimToNull(param.getSharePassword()));
		updateWrapper.set(WikiPage::getShareExpirationDate, param.getShareExpirationDate());
		updateWrapper.set(WikiPage::getUuid, uuid);
		updateWrapper.eq(WikiPage::getId, wikiPage.getId());
		wikiPageService.update(updateWrapper);
		pageActionLogService.recordPageAction(wikiPage.getSpaceId(), wikiPage.getId(), share ? PageOperation.PAGE_SHARE : PageOperation.PAGE_SHARE_DELETE);
		return ApiResult.ok(uuid);
	}

	/**
	 * 释放编辑锁，只释放自己持有的锁
	 */
	public Result<Object> unlockPage(Long pageId) {
		DocUserDetails currentUser = UserContext.getCurrentUser();
		DocUserDetails lockUser = CacheHelper.get(this.lockKey(pageId), DocUserDetails.class);
		// The entry is removed when there is no lock or the lock is the caller's; another user's
		// lock is left in place and the call still returns ok.
		if (lockUser == null || Objects.equals(lockUser.getUserId(), currentUser.getUserId())) {
			CacheHelper.remove(this.lockKey(pageId));
		}
		return ApiResult.ok();
	}

	/**
	 * 获取编辑锁，5分钟内未续期自动失效
	 */
	public Result<Object> lockPage(Long pageId) {
		DocUserDetails currentUser = UserContext.getCurrentUser();
		WikiPage wikiPage = wikiPageService.getById(pageId);
		WikiSpace wikiSpace = this.getPageSpace(wikiPage);
		if (wikiSpace == null) {
			return ApiResult.warn(ErrorMessage.DOCUMENT_NOT_FOUND_OR_DELETED);
		}
		if (!this.canEditPage(wikiSpace, wikiPage)) {
			return ApiResult.warn(ErrorMessage.NO_PERMISSION_TO_EDIT_ARTICLE);
		}
		// Calling again while holding the lock writes the entry anew, restarting the 300-second
		// window.
		DocUserDetails lockUser = this.getOtherLockUser(pageId, currentUser);
		if (lockUser != null) {
			return ApiResult.warn(ErrorMessage.PAGE_BEING_EDITED_BY, lockUser.getUsername());
		}
		// Only the user id and name are stored as the lock holder.
		CacheHelper.put(this.lockKey(pageId), new DocUserDetails(currentUser.getUserId(), currentUser.getUsername()), 5 * 60);
		return ApiResult.ok();
	}

	/**
	 * 返回父页面下已存在的名称
	 */
	public Result<List<String>> checkNameRepeat(CheckNameRepeatParam param) {
		// Splits on commas, trims, and drops blanks and duplicates; "a, b,,a" becomes [a, b].
		List<String> names = Stream.of(StringUtils.defaultString(param.getFileNames()).split(","))
				.map(StringUtils::trim).filter(StringUtils::isNotBlank).distinct().collect(Collectors.toList());
		if (names.isEmpty()) {
			return ApiResult.ok(Collections.emptyList());
		}
		// Exact name matches among live pages under the given parent (null parent means the root).
		List<String> repeatNames = wikiPageService.list(new LambdaQueryWrapper<WikiPage>()
				.eq(WikiPage::getSpaceId, param.getSpaceId())
				.eq(WikiPage::getParentId, Optional.ofNullable(param.getParentId()).orElse(0L))
				.eq(WikiPage::getDelFlag, 0)
				.in(WikiPage::getName, names)
				.select(WikiPage::getName))
				.stream().map(WikiPage::getName).distinct().collect(Collectors.toList());
		return ApiResult.ok(repeatNames);
	}

	/**
	 * 站内搜索：在有权限的空间和页面范围内搜索
	 */
	public Result<Object> search(SearchPageParam param) {
		List<WikiSpace> spaceList;
		// A given spaceId restricts the search to that one live space; otherwise every space the
		// user can see is searched.
		if (param.getSpaceId() != null) {
			WikiSpace wikiSpace = this.getLiveSpace(param.getSpaceId());
			spaceList = wikiSpace == null ? Collections.emptyList() : Collections.singletonList(wikiSpace);
		} else {
			spaceList = this.listAccessibleSpaces();
		}
		Map<Long, WikiSpace> spaceMap = new HashMap<>();
		List<PageSearchSpaceInfo> spaceInfoList = new LinkedList<>();
		boolean spaceIdHasPage = false;
		for (WikiSpace wikiSpace : spaceList) {
			SpaceViewPageAuth viewAuth = userDataAuthService.resolveDataAuthResult(wikiSpace.getId(), wikiSpace.getType(), wikiSpace.getCreateUserId());
			if (viewAuth.isNoAuth()) {
				continue;
			}
			PageSearchSpaceInfo spaceInfo = PageSearchSpaceInfo.of(wikiSpace);
			// With partial access a space with no permitted pages is skipped; otherwise its page
			// ids go into the query and spaceIdHasPage tells the query to restrict by page.
			if (!viewAuth.isHaveAllAuth()) {
				if (CollectionUtils.isEmpty(viewAuth.getPageIdList())) {
					continue;
				}
				spaceInfo.setPageIds(viewAuth.getPageIdList());
				spaceIdHasPage = true;
			}
			spaceMap.put(wikiSpace.getId(), wikiSpace);
			spaceInfoList.add(spaceInfo);
		}
		// No usable space means an empty result without running the query.
		if (spaceInfoList.isEmpty()) {
			return ApiResult.ok(Collections.emptyList());
		}
		param.setSpaceIds(spaceInfoList);
		param.setSpaceIdHasPage(spaceIdHasPage);
		String keywordsStr = StringUtils.trim(param.getKeywords());
		List<String> keywordsList = new LinkedList<>();
		if (StringUtils.isNotBlank(keywordsStr)) {
			// Up to 50 tokens are used for highlighting and scoring below, but only the first 20
			// go into the SQL query.
			List<HanLpParam> hanLpList = SearchTokenizer.segment(keywordsStr, 50);
			keywordsList.addAll(hanLpList.stream().map(HanLpParam::getText).collect(Collectors.toList()));
			List<HanLpParam> sqlList = hanLpList.stream().limit(20L).collect(Collectors.toList());
			param.setKeywordList(sqlList);
			param.setMatchKeywords(sqlList.stream().map(HanLpParam::getText).collect(Collectors.joining(" ")));
			// Name-only searches use match rule 0; searches that include content use the
			// configured rule.
			param.setSearchMatchRule(0);
			if (!param.isFromName() || param.isFromContent()) {
				param.setSearchMatchRule(SystemConfigHolder.getWikiSetting().getSearchMatchRule());
			}
		}
		List<SpaceNewsVo> spaceNewsList = wikiPageContentMapper.getNewsList(param);
		if (CollectionUtils.isEmpty(spaceNewsList)) {
			return ApiResult.ok(Collections.emptyList());
		}
		for (SpaceNewsVo newsVo : spaceNewsList) {
			int matchScore = 0;
			int continuousScore = 0;
			WikiSpace wikiSpace = spaceMap.get(newsVo.getSpaceId());
			if (wikiSpace != null) {
				newsVo.setSpace(wikiSpace.getUuid());
				newsVo.setSpaceName(wikiSpace.getName());
			}
			String previewContent = newsVo.getPreviewContent();
			if (previewContent != null) {
				// The preview is cleared and replaced by the first matching paragraph; with no
				// match, the first 50 characters are used with newlines turned into spaces,
				// carriage returns removed and HTML tags stripped.
				newsVo.setPreviewContent(null);
				List<SearchParagraph> searchParagraphList = TermScorer.matchParagraphs(previewContent, keywordsList);
				if (CollectionUtils.isNotEmpty(searchParagraphList)) {
					newsVo.setParagraphList(searchParagraphList);
					newsVo.setPreviewContent(searchParagraphList.get(0).getContent());
					// matchScore adds up all paragraph scores (plus the title's below), while
					// continuousScore keeps the highest single value.
					matchScore += searchParagraphList.stream().map(SearchParagraph::getMatchScore).reduce(0, Integer::sum);
					continuousScore = searchParagraphList.stream().map(SearchParagraph::getContinuousScore).max(Integer::compare).orElse(0);
				}
				if (StringUtils.isBlank(newsVo.getPreviewContent())) {
					String start50Content = previewContent.substring(0, Math.min(previewContent.length(), 50));
					newsVo.setPreviewContent(HtmlUtil.cleanHtmlTag(StringUtils.replaceEach(start50Content, new String[]{"\n", "\r"}, new String[]{" ", ""})));
				}
			}
			if (newsVo.getPageTitle() != null) {
				ReplaceKeywordResult replaceResult = TermScorer.replaceKeywords(HtmlUtil.cleanHtmlTag(newsVo.getPageTitle()), keywordsList);
				newsVo.setPageTitle(replaceResult.getContent());
				matchScore += replaceResult.getMatchScore();
				continuousScore = Math.max(continuousScore, replaceResult.getContinuousScore());
			}
			newsVo.setMatchScore(matchScore);
			newsVo.setContinuousScore(continuousScore);
		}
		// 未指定排序时按匹配度排序
		if (StringUtils.isBlank(param.getOrderBy()) && StringUtils.isNotBlank(keywordsStr)) {
			// Sorts by continuousScore then matchScore; reversed applies to the whole comparator,
			// so both keys run highest first. Only done when keywords were given and no order was
			// requested.
			spaceNewsList.sort(Comparator.comparing(SpaceNewsVo::getContinuousScore)
					.thenComparing(SpaceNewsVo::getMatchScore)
					.reversed());
		}
		return ApiResult.ok(spaceNewsList);
	}

	/**
	 * 下载单个页面：优先使用前端转换好的内容，Univer表格导出为xlsx
	 */
	public void download(PageDownloadParam param, HttpServletResponse response) {
		WikiPage wikiPage = wikiPageService.getById(param.getPageId());
		WikiSpace wikiSpace = this.getPageSpace(wikiPage);
		if (wikiSpace == null) {
			ApiResult.warn(ErrorMessage.DOCUMENT_NOT_FOUND_OR_DELETED).send(response);
			return;
		}
		if (!this.canExportPage(wikiSpace, wikiPage)) {
			ApiResult.warn(ErrorMessage.NO_PERMISSION_TO_DOWNLOAD_SPACE_DOCS).send(response);
			return;
		}
		// An editor type in the request overrides the page's own type.
		Integer editorType = Optional.ofNullable(param.getEditorType()).orElse(wikiPage.getEditorType());
		// Content converted by the front end is preferred; without it the stored content text is
		// used.
		String content = param.getContent();
		if (content == null) {
			content = wikiPageContentService.getContentText(wikiPage.getSpaceId(), wikiPage.getId());
		}
		// Without a download type the extension follows the editor type (see defaultExtName).
		String extName = StringUtils.defaultIfBlank(param.getDownloadType(), this.defaultExtName(editorType));
		try {
			byte[] bytes = this.toDownloadBytes(editorType, content, extName);
			this.writeAttachment(response, wikiPage.getName() + "." + extName, bytes);
			// The download is only logged after the bytes were written without error.
			pageActionLogService.recordPageAction(wikiPage.getSpaceId(), wikiPage.getId(), PageOperation.DOWNLOAD);
		} catch (Exception e) {
			this.sendExportError(response, "下载页面失败", e);
		}
	}

	/**
	 * 多页面下载：pageList 为前端转换好的页面内容（WikiPageDownloadVo数组）；
	 * downloadType 为 merge 时合并为一个文件，否则打包为zip。mdType、richType 为markdown、富文本页面的文件后缀
	 */
	public void multiDownload(PageMultiDownloadParam param, HttpServletResponse response) {
		WikiSpace wikiSpace = this.getLiveSpace(param.getSpaceId());
		if (wikiSpace == null) {
			ApiResult.warn(ErrorMessage.SPECIFIED_SPACE_NOT_FOUND).send(response);
			return;
		}
		List<WikiPageDownloadVo> downloadList;
		// With pageList the client supplies the content; otherwise it is loaded from the given
		// page ids.
		if (StringUtils.isNotBlank(param.getPageList())) {
			downloadList = JSON.parseArray(param.getPageList(), WikiPageDownloadVo.class);
		} else {
			ApiResult<List<WikiPageDownloadVo>> detailResult = this.listDownloadPages(wikiSpace, param.getPageIds());
			if (!detailResult.isOk()) {
				detailResult.send(response);
				return;
			}
			downloadList = detailResult.getData();
		}
		// 只能下载有权限的页面
		Set<Long> allowIds = this.listDownloadPages(wikiSpace, downloadList.stream().map(x -> String.valueOf(x.getId())).collect(Collectors.joining(",")))
				.getData().stream().map(WikiPageDownloadVo::getId).collect(Collectors.toSet());
		downloadList = downloadList.stream().filter(x -> allowIds.contains(x.getId())).collect(Collectors.toList());
		if (downloadList.isEmpty()) {
			ApiResult.warn(ErrorMessage.NO_PERMISSION_TO_DOWNLOAD_SPACE_DOCS).send(response);
			return;
		}
		try {
			// merge converts every page with the same extension (md by default) and joins them
			// with a blank line into one file.
			if (Objects.equals(param.getDownloadType(), "merge")) {
				String extName = StringUtils.defaultIfBlank(param.getFileType(), "md");
				StringBuilder builder = new StringBuilder();
				for (WikiPageDownloadVo downloadVo : downloadList) {
					byte[] bytes = this.toDownloadBytes(downloadVo.getEditorType(), downloadVo.getContent(), extName);
					builder.append(new String(bytes, StandardCharsets.UTF_8)).append("\n\n");
				}
				this.writeAttachment(response, MessageUtil.getMessage(ErrorMessage.MERGE_DOWNLOAD) + "." + extName, builder.toString().getBytes(StandardCharsets.UTF_8));
			} else {
				response.setContentType("application/zip");
				response.setHeader("Content-Disposition", "attachment;filename=" + this.encodeFileName(MessageUtil.getMessage(ErrorMessage.MULTI_DOC_DOWNLOAD) + ".zip"));
				ZipOutputStream zipOutputStream = new ZipOutputStream(response.getOutputStream());
				Set<String> fileNames = new HashSet<>();
				for (WikiPageDownloadVo downloadVo : downloadList) {
					// In the zip each page gets the extension of its editor type, with mdType
					// overriding Markdown pages and richType rich-text pages.
					String extName = this.defaultExtName(downloadVo.getEditorType());
					if (Objects.equals(downloadVo.getEditorType(), 2)) {
						extName = StringUtils.defaultIfBlank(param.getMdType(), extName);
					} else if (Objects.equals(downloadVo.getEditorType(), 1)) {
						extName = StringUtils.defaultIfBlank(param.getRichType(), extName);
					}
					String fileName = downloadVo.getName() + "." + extName;
					// Repeated names get a counter: "Doc.md", then "Doc(1).md", "Doc(2).md".
					for (int i = 1; !fileNames.add(fileName); i++) {
						fileName = downloadVo.getName() + "(" + i + ")." + extName;
					}
					zipOutputStream.putNextEntry(new ZipEntry(fileName));
					zipOutputStream.write(this.toDownloadBytes(downloadVo.getEditorType(), downloadVo.getContent(), extName));
					zipOutputStream.closeEntry();
				}
				zipOutputStream.finish();
				zipOutputStream.flush();
			}
			// Downloads are logged per page only after all output was written.
			for (WikiPageDownloadVo downloadVo : downloadList) {
				pageActionLogService.recordPageAction(wikiSpace.getId(), downloadVo.getId(), PageOperation.DOWNLOAD);
			}
		} catch (Exception e) {
			this.sendExportError(response, "下载页面失败", e);
		}
	}

	/**
	 * 多个页面的内容，供前端转换格式后下载
	 */
	public Result<Object> multiDetail(PageMultiDownloadParam param) {
		WikiSpace wikiSpace = this.getLiveSpace(param.getSpaceId());
		if (wikiSpace == null) {
			return ApiResult.warn(ErrorMessage.SPECIFIED_SPACE_NOT_FOUND);
		}
		ApiResult<List<WikiPageDownloadVo>> result = this.listDownloadPages(wikiSpace, param.getPageIds());
		if (!result.isOk()) {
			// Only the error message text is passed on in a new warning.
			return ApiResult.warn(result.getErrMsg());
		}
		return ApiResult.ok(result.getData());
	}

	/**
	 * Returns the space id of a page; pages in the recycle bin or purged are reported as not
	 * found.
	 */
	public Result<Object> getPageSpaceId(Long pageId) {
		WikiPage wikiPage = wikiPageService.getById(pageId);
		if (wikiPage == null || wikiPage.isRemoved()) {
			return ApiResult.warn(ErrorMessage.DOCUMENT_NOT_FOUND_OR_DELETED);
		}
		return ApiResult.ok(wikiPage.getSpaceId());
	}

	/**
	 * 复制（copyType 不为2）或移动（copyType 为2）页面及其子页面到其它空间
	 */
	@Transactional(rollbackFor = Exception.class)
	public Result<Object> copyOrMovePage(PageCopyOrMoveSpaceParam param) {
		DocUserDetails currentUser = UserContext.getCurrentUser();
		WikiPage sourcePage = wikiPageService.getById(param.getPageId());
		WikiSpace sourceSpace = this.getPageSpace(sourcePage);
		if (sourceSpace == null) {
			return ApiResult.warn(ErrorMessage.DOCUMENT_NOT_FOUND_OR_DELETED);
		}
		WikiSpace targetSpace = this.getLiveSpace(param.getSpaceId());
		Long parentId = Optional.ofNullable(param.getParentId()).orElse(0L);
		// The target must exist, the parent must be the root or a live page of the target space,
		// and the user must be able to create there.
		ErrorMessage targetError = this.checkCreateTarget(targetSpace, parentId, ErrorMessage.NO_EDIT_PERMISSION_FOR_TARGET_SPACE);
		if (targetError != null) {
			return ApiResult.warn(targetError);
		}
		// The live subtree of the source page, including the page itself.
		Map<Long, List<Long>> childrenMap = this.mapChildren(sourceSpace.getId(), 0);
		Set<Long> subtreeIds = this.collectSubtree(sourcePage.getId(), childrenMap);
		// Rejects placing the page under itself or one of its descendants.
		if (subtreeIds.contains(parentId)) {
			return ApiResult.warn(ErrorMessage.PARENT_PAGE_CANNOT_BE_CURRENT_DOC);
		}
		// copyType 2 moves: it needs edit rights on the source, and rewrites the space id of the
		// pages, contents and files of the whole subtree.
		if (Objects.equals(param.getCopyType(), 2)) {
			if (!this.canEditPage(sourceSpace, sourcePage)) {
				return ApiResult.warn(ErrorMessage.NO_PERMISSION_TO_EDIT_SOURCE_ARTICLE);
			}
			LambdaUpdateWrapper<WikiPage> pageWrapper = new LambdaUpdateWrapper<>();
			pageWrapper.set(WikiPage::getSpaceId, targetSpace.getId());
			pageWrapper.in(WikiPage::getId, subtreeIds);
			wikiPageService.update(pageWrapper);
			LambdaUpdateWrapper<WikiPageContent> contentWrapper = new LambdaUpdateWrapper<>();
			contentWrapper.set(WikiPageContent::getSpaceId, targetSpace.getId());
			contentWrapper.in(WikiPageContent::getPageId, subtreeIds);
			wikiPageContentService.update(contentWrapper);
			LambdaUpdateWrapper<WikiPageFile> fileWrapper = new LambdaUpdateWrapper<>();
			fileWrapper.set(WikiPageFile::getSpaceId, targetSpace.getId());
			fileWrapper.in(WikiPageFile::getPageId, subtreeIds);
			wikiPageFileService.update(fileWrapper);
			// Only the top page gets a new parent and sequence number; descendants keep their
			// parent links inside the moved subtree.
			WikiPage updatePage = new WikiPage();
			updatePage.setId(sourcePage.getId());
			updatePage.setParentId(parentId);
			updatePage.setSeqNo(Optional.ofNullable(wikiPageMapper.getLastSeq(targetSpace.getId(), parentId)).orElse(0) + 1);
			updatePage.setUpdateTime(new Date());
			updatePage.setUpdateUserId(currentUser.getUserId());
			updatePage.setUpdateUserName(currentUser.getUsername());
			wikiPageService.updateById(updatePage);
			// Closes the gap left among the old siblings in the source space.
			wikiPageMapper.updateChildrenSeq(sourceSpace.getId(), Optional.ofNullable(sourcePage.getParentId()).orElse(0L));
			userMessageService.notifyWikiPageUsers(sourcePage, WikiNotifyType.WIKI_PAGE_PARENT);
			return ApiResult.ok();
		}
		// Copying only needs view rights on the source page.
		if (!this.canViewPage(sourceSpace, sourcePage)) {
			return ApiResult.warn(ErrorMessage.NO_PERMISSION_TO_VIEW_SOURCE_ARTICLE);
		}
		// Page records of the subtree only, for copyPageTree to look up children.
		Map<Long, WikiPage> pageMap = wikiPageService.listByIds(subtreeIds).stream().collect(Collectors.toMap(WikiPage::getId, Function.identity()));
		ApiResult<WikiPage> result = this.copyPageTree(sourcePage, targetSpace.getId(), parentId, childrenMap, pageMap);
		if (!result.isOk()) {
			return ApiResult.warn(result.getErrMsg());
		}
		pageActionLogService.recordPageAction(sourcePage.getSpaceId(), sourcePage.getId(), PageOperation.COPY_PAGE);
		return ApiResult.ok();
	}

	/**
	 * 引用了该页面的页面
	 */
	public Result<List<PageSummaryVo>> quotePageList(PageIdParam param, PageRequest<WikiPage> pageRequest) {
		WikiPage wikiPage = wikiPageService.getById(param.getPageId());
		WikiSpace wikiSpace = this.getPageSpace(wikiPage);
		if (wikiSpace == null) {
			return ApiResult.warn(ErrorMessage.DOCUMENT_NOT_FOUND_OR_DELETED);
		}
		if (!this.canViewPage(wikiSpace, wikiPage)) {
			return ApiResult.warn(ErrorMessage.NO_PERMISSION_TO_VIEW_ARTICLE_DETAILS);
		}
		Page<WikiPage> page = new Page<>(Optional.ofNullable(pageRequest.getPageNum()).orElse(1L), Optional.ofNullable(pageRequest.getPageSize()).orElse(20L));
		// Live pages of editorType 10 that quote this page, newest first.
		wikiPageService.page(page, new LambdaQueryWrapper<WikiPage>()
				.eq(WikiPage::getQuotePageId, wikiPage.getId())
				.eq(WikiPage::getEditorType, 10)
				.eq(WikiPage::getDelFlag, 0)
				.orderByDesc(WikiPage::getId));
		List<Long> spaceIds = page.getRecords().stream().map(WikiPage::getSpaceId).distinct().collect(Collectors.toList());
		// A page whose space cannot be found gets a null space name.
		Map<Long, WikiSpace> spaceMap = wikiSpaceService.mapSpacesById(spaceIds);
		IPage<PageSummaryVo> voPage = page.convert(x -> PageSummaryVo.of(x)
				.setSpaceName(Optional.ofNullable(spaceMap.get(x.getSpaceId())).map(WikiSpace::getName).orElse(null)));
		return ApiResult.ok(voPage);
	}

	private ApiResult<WikiPage> createPage(WikiPage wikiPage, PageUpdateParam param, DocUserDetails currentUser) {
		// A name is required when creating; it is trimmed before saving.
		if (StringUtils.isBlank(wikiPage.getName())) {
			return ApiResult.warn(ErrorMessage.TITLE_CANNOT_BE_EMPTY);
		}
		WikiSpace wikiSpace = this.getLiveSpace(wikiPage.getSpaceId());
		Long parentId = Optional.ofNullable(wikiPage.getParentId()).orElse(0L);
		ErrorMessage targetError = this.checkCreateTarget(wikiSpace, parentId, ErrorMessage.NO_PERMISSION_TO_ADD_SPACE_ARTICLE);
		if (targetError != null) {
			return ApiResult.warn(targetError);
		}
		String content = param.getContent();
		String preview = param.getPreview();
		WikiPage quotePage = null;
		// A quote page stores JSON pointing at the quoted page and copies that page's preview; its
		// editor type is forced to 10 below.
		if (param.getQuotePageId() != null) {
			quotePage = wikiPageService.getById(param.getQuotePageId());
			if (quotePage == null || quotePage.isRemoved()) {
				return ApiResult.warn(ErrorMessage.DOCUMENT_NOT_FOUND_OR_DELETED);
			}
			PageContentQuote pageContentQuote = new PageContentQuote();
			pageContentQuote.setSpaceId(quotePage.getSpaceId());
			pageContentQuote.setPageId(quotePage.getId());
			content = JSON.toJSONString(pageContentQuote);
			WikiPageContent quoteContent = wikiPageContentService.findPageContent(quotePage.getSpaceId(), quotePage.getId());
			preview = quoteContent == null ? null : quoteContent.getPreview();
		}
		Integer seqNo;
		// 空间设置新页面在顶部时插入到第一位
		if (Objects.equals(wikiSpace.getNewPagePosition(), 1)) {
			seqNo = 1;
			wikiPageMapper.updateAfterSeq(wikiSpace.getId(), parentId, seqNo);
		} else {
			seqNo = Optional.ofNullable(wikiPageMapper.getLastSeq(wikiSpace.getId(), parentId)).orElse(0) + 1;
		}
		Date now = new Date();
		WikiPage newPage = new WikiPage();
		newPage.setSpaceId(wikiSpace.getId());
		newPage.setParentId(parentId);
		newPage.setName(wikiPage.getName().trim());
		newPage.setEditorType(quotePage != null ? Integer.valueOf(10) : wikiPage.getEditorType());
		newPage.setQuotePageId(quotePage != null ? quotePage.getId() : null);
		newPage.setFileExtension(wikiPage.getFileExtension());
		newPage.setNodeType(wikiPage.getNodeType());
		newPage.setEditType(wikiPage.getEditType());
		newPage.setSeqNo(seqNo);
		newPage.setDelFlag(0);
		newPage.setViewNum(0);
		newPage.setZanNum(0);
		newPage.setShareFlag(0);
		newPage.setCreateTime(now);
		newPage.setCreateUserId(currentUser.getUserId());
		newPage.setCreateUserName(currentUser.getUsername());
		newPage.setUpdateTime(now);
		newPage.setUpdateUserId(currentUser.getUserId());
		newPage.setUpdateUserName(currentUser.getUsername());
		wikiPageService.save(newPage);
		// Generated id and final position are written back into the caller's entity, which
		// savePage callers rely on.
		wikiPage.setId(newPage.getId());
		wikiPage.setSpaceId(newPage.getSpaceId());
		wikiPage.setParentId(parentId);
		wikiPage.setSeqNo(seqNo);
		wikiPage.setEditorType(newPage.getEditorType());
		// Null content is saved as an empty string; passing a null status makes writeContent treat
		// the page as never published.
		Integer releaseStatus = this.writeContent(wikiSpace, newPage, StringUtils.defaultString(content), preview, param.isRelease(), null);
		// A second update sets the release status, which is only known after the content was
		// written with the new id.
		WikiPage updatePage = new WikiPage();
		updatePage.setId(newPage.getId());
		updatePage.setReleaseStatus(releaseStatus);
		wikiPageService.updateById(updatePage);
		newPage.setReleaseStatus(releaseStatus);
		wikiPage.setReleaseStatus(releaseStatus);
		visitStatService.recordActionFlow(PageStatColumn.CREATE_PAGE_NUM, newPage.getSpaceId(), newPage.getId(), currentUser.getUserId());
		DocOperation operation = param.isRelease() && Objects.equals(wikiSpace.getReleaseControl(), 1) ? DocOperation.PUBLISH : DocOperation.CREATE;
		wikiWebhookNotifier.notify(operation, currentUser, wikiSpace, newPage, UserContext.getRequestDomainUri());
		if (quotePage != null) {
			userMessageService.notifyWikiPageUsers(quotePage, WikiNotifyType.WIKI_PAGE_QUOTE);
		}
		// AI sync is skipped while the page only has a draft (status 2 or 3).
		if (!NumberHelper.equalsAny(releaseStatus, 2, 3)) {
			this.syncAiContent(wikiSpace, newPage, content, preview);
		}
		return ApiResult.ok(newPage);
	}

	private ApiResult<WikiPage> updateVersionPage(WikiPage wikiPage, PageUpdateParam param, DocUserDetails currentUser) {
		// A named version cannot receive new pages, only edits.
		if (wikiPage.getId() == null || wikiPage.getId() <= 0) {
			return ApiResult.warn(ErrorMessage.CANNOT_ADD_PAGE_IN_SPECIFIED_VERSION);
		}
		WikiPageVersion pageVersion = wikiPageVersionService.findLatestVersion(wikiPage.getId(), param.getVersion());
		WikiSpace wikiSpace = this.getVersionSpace(pageVersion);
		if (wikiSpace == null) {
			return ApiResult.warn(ErrorMessage.DOCUMENT_NOT_FOUND_OR_DELETED);
		}
		if (!this.canEditPage(wikiSpace, pageVersion.toWikiPage())) {
			return ApiResult.warn(ErrorMessage.NO_PERMISSION_TO_EDIT_ARTICLE);
		}
		WikiPageVersion updateVersion = new WikiPageVersion();
		updateVersion.setId(pageVersion.getId());
		if (StringUtils.isNotBlank(wikiPage.getName())) {
			updateVersion.setName(wikiPage.getName().trim());
			pageVersion.setName(updateVersion.getName());
		}
		if (param.getContent() != null) {
			// The preview is passed through buildPreview, and the search text is built from the
			// (possibly new) name plus that preview.
			String preview = HtmlPreviewUtil.buildPreview(param.getPreview());
			updateVersion.setContent(param.getContent());
			updateVersion.setPreview(preview);
			updateVersion.setSearchContent(SearchTokenizer.segmentForSearchTokens(pageVersion.getName(), preview));
		}
		updateVersion.setModified(new Date());
		updateVersion.setModifyUserId(currentUser.getUserId());
		updateVersion.setModifyUser(currentUser.getUsername());
		wikiPageVersionService.updateById(updateVersion);
		pageVersion.setModified(updateVersion.getModified());
		pageVersion.setModifyUserId(currentUser.getUserId());
		pageVersion.setModifyUser(currentUser.getUsername());
		// The updated version row is returned in WikiPage form.
		return ApiResult.ok(pageVersion.toWikiPage());
	}

	/**
	 * 写入页面内容并返回发布状态。开启发布控制的空间先存为草稿，release 时再转为正式内容
	 */
	private Integer writeContent(WikiSpace wikiSpace, WikiPage wikiPage, String content, String preview, boolean release, Integer releaseStatus) {
		WikiPageContent pageContent = new WikiPageContent();
		pageContent.setSpaceId(wikiPage.getSpaceId());
		pageContent.setPageId(wikiPage.getId());
		pageContent.setContent(content);
		pageContent.setPreview(preview);
		// Without release control the content is written with false and the status is 0.
		if (!Objects.equals(wikiSpace.getReleaseControl(), 1)) {
			wikiPageContentService.writePageContent(wikiPage.getName(), pageContent, false);
			return 0;
		}
		// With release control the content is written with true; release then calls
		// clearPageContent and yields 1, otherwise a never-published page (null or 2) yields 2 and
		// a published one 3. A status 1 page saved without release becomes 3.
		wikiPageContentService.writePageContent(wikiPage.getName(), pageContent, true);
		if (release) {
			wikiPageContentService.clearPageContent(wikiPage.getSpaceId(), wikiPage.getId());
			return 1;
		}
		return releaseStatus == null || Objects.equals(releaseStatus, 2) ? 2 : 3;
	}

	/**
	 * 同步内容到AI知识库，文件类型的页面由上传处自行同步
	 */
	private void syncAiContent(WikiSpace wikiSpace, WikiPage wikiPage, String content, String preview) {
		// Skipped unless the space syncs to a knowledge base, and always for editor types 0, 5 and
		// 10.
		if (!Objects.equals(wikiSpace.getAiSyncEnable(), 1) || StringUtils.isBlank(wikiSpace.getAiKbId())
				|| NumberHelper.equalsAny(wikiPage.getEditorType(), 0, 5, 10)) {
			return;
		}
		// Editor types 3, 7 and 9 send the preview text; the others send the raw content.
		String text = NumberHelper.equalsAny(wikiPage.getEditorType(), 3, 7, 9) ? preview : content;
		if (StringUtils.isBlank(text)) {
			return;
		}
		aiSearchService.uploadFile(wikiPage.getId(), wikiSpace.getAiKbId(), wikiPage.getEditorType(), wikiPage.getName(),
				wikiPage.getFileExtension(), aiSearchService.pageContentToBytes(wikiPage.getEditorType(), text));
	}

	private ApiResult<WikiPage> copyPage(WikiPage sourcePage, Long spaceId, Long parentId, String name) {
		WikiPageContent sourceContent = wikiPageContentService.findPageContent(sourcePage.getSpaceId(), sourcePage.getId());
		// Without a content row the copy gets empty content and no preview.
		String content = sourceContent == null ? "" : sourceContent.getContent();
		String preview = sourceContent == null ? null : sourceContent.getPreview();
		// 文件类型页面重新生成文档key
		if (Objects.equals(sourcePage.getEditorType(), 5) && StringUtils.isNotBlank(content)) {
			UploadOriginFileVo uploadFileVo = JSON.parseObject(content, UploadOriginFileVo.class);
			uploadFileVo.setKey(IdGenerator.generateKey());
			content = JSON.toJSONString(uploadFileVo);
		}
		WikiPage newPage = new WikiPage();
		newPage.setSpaceId(spaceId);
		newPage.setParentId(parentId);
		newPage.setName(name);
		newPage.setEditorType(sourcePage.getEditorType());
		newPage.setFileExtension(sourcePage.getFileExtension());
		newPage.setNodeType(sourcePage.getNodeType());
		newPage.setEditType(sourcePage.getEditType());
		// createPage builds its own entity and does not copy fromPageId, so it is written in a
		// separate update once the page exists.
		newPage.setFromPageId(sourcePage.getId());
		PageUpdateParam updateParam = new PageUpdateParam();
		updateParam.setContent(StringUtils.defaultString(content));
		updateParam.setPreview(preview);
		// A quote page copy keeps quoting the same page; createPage rebuilds the quote JSON from
		// this id.
		if (Objects.equals(sourcePage.getEditorType(), 10)) {
			updateParam.setQuotePageId(sourcePage.getQuotePageId());
		}
		// createPage checks the target space, the parent and the create permission again for each
		// copied page.
		ApiResult<WikiPage> result = this.createPage(newPage, updateParam, UserContext.getCurrentUser());
		if (result.isOk()) {
			WikiPage fromPage = new WikiPage();
			fromPage.setId(newPage.getId());
			fromPage.setFromPageId(sourcePage.getId());
			wikiPageService.updateById(fromPage);
		}
		return result;
	}

	private ApiResult<WikiPage> copyPageTree(WikiPage sourcePage, Long spaceId, Long parentId, Map<Long, List<Long>> childrenMap, Map<Long, WikiPage> pageMap) {
		// Pages copied as a tree keep their original names, without the copy label.
		ApiResult<WikiPage> result = this.copyPage(sourcePage, spaceId, parentId, sourcePage.getName());
		if (!result.isOk()) {
			return result;
		}
		// Children are copied in seqNo order, nulls last; ids missing from pageMap are skipped.
		List<WikiPage> children = childrenMap.getOrDefault(sourcePage.getId(), Collections.emptyList()).stream()
				.map(pageMap::get).filter(Objects::nonNull)
				.sorted(Comparator.comparing(WikiPage::getSeqNo, Comparator.nullsLast(Integer::compareTo)))
				.collect(Collectors.toList());
		for (WikiPage child : children) {
			// Each child goes under the new copy's id, and the first failure stops the walk and is
			// returned.
			ApiResult<WikiPage> childResult = this.copyPageTree(child, spaceId, result.getData().getId(), childrenMap, pageMap);
			if (!childResult.isOk()) {
				return childResult;
			}
		}
		return result;
	}

	private ApiResult<List<WikiPageDownloadVo>> listDownloadPages(WikiSpace wikiSpace, String pageIdsStr) {
		List<Long> pageIds = this.splitIds(pageIdsStr);
		if (pageIds.isEmpty()) {
			return ApiResult.ok(Collections.emptyList());
		}
		// A space-level check first; each page is then checked with canExportPage below.
		if (!userDataAuthService.hasDataAuthOfKind(wikiSpace.getId(), wikiSpace.getCreateUserId(), wikiSpace.getType())) {
			return ApiResult.warn(ErrorMessage.NO_PERMISSION_TO_VIEW_SPACE_DOCS);
		}
		List<WikiPage> pageList = wikiPageService.list(new LambdaQueryWrapper<WikiPage>()
				.in(WikiPage::getId, pageIds)
				.eq(WikiPage::getSpaceId, wikiSpace.getId())
				.eq(WikiPage::getDelFlag, 0));
		// If a page has several content rows the first is kept.
		Map<Long, String> contentMap = new HashMap<>();
		if (!pageList.isEmpty()) {
			wikiPageContentService.list(new LambdaQueryWrapper<WikiPageContent>()
					.eq(WikiPageContent::getSpaceId, wikiSpace.getId())
					.in(WikiPageContent::getPageId, pageList.stream().map(WikiPage::getId).collect(Collectors.toList()))
					.select(WikiPageContent::getPageId, WikiPageContent::getContent))
					.forEach(x -> contentMap.putIfAbsent(x.getPageId(), x.getContent()));
		}
		Map<Long, WikiPage> pageMap = pageList.stream().collect(Collectors.toMap(WikiPage::getId, Function.identity()));
		List<WikiPageDownloadVo> downloadList = new LinkedList<>();
		// Output follows the requested id order; missing, deleted, other-space and non-exportable
		// pages are skipped silently.
		for (Long pageId : pageIds) {
			WikiPage wikiPage = pageMap.get(pageId);
			if (wikiPage == null || !this.canExportPage(wikiSpace, wikiPage)) {
				continue;
			}
			WikiPageDownloadVo downloadVo = new WikiPageDownloadVo();
			downloadVo.setId(wikiPage.getId());
			downloadVo.setName(wikiPage.getName());
			downloadVo.setEditorType(wikiPage.getEditorType());
			downloadVo.setContent(contentMap.get(wikiPage.getId()));
			downloadList.add(downloadVo);
		}
		return ApiResult.ok(downloadList);
	}

	/**
	 * Type 1 gives html, 2 md, 9 xlsx, everything else txt.
	 */
	private String defaultExtName(Integer editorType) {
		if (Objects.equals(editorType, 1)) {
			return "html";
		} else if (Objects.equals(editorType, 2)) {
			return "md";
		} else if (Objects.equals(editorType, 9)) {
			return "xlsx";
		}
		return "txt";
	}

	private byte[] toDownloadBytes(Integer editorType, String content, String extName) throws IOException {
		// Type 9 content goes through WorkbookWriter only when xlsx is requested; a type 9 page
		// downloaded as txt gets its raw content.
		if (Objects.equals(editorType, 9) && StringUtils.equalsIgnoreCase(extName, "xlsx")) {
			ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
			WorkbookWriter.writeWorkbook(content, outputStream);
			return outputStream.toByteArray();
		}
		String text = StringUtils.defaultString(content);
		// Converts only across formats: type 1 as md becomes Markdown, type 2 as html becomes
		// HTML; everything else is written as UTF-8 text unchanged.
		if (Objects.equals(editorType, 1) && StringUtils.equalsIgnoreCase(extName, "md")) {
			text = MarkdownConverter.htmlToMarkdown(text);
		} else if (Objects.equals(editorType, 2) && StringUtils.equalsIgnoreCase(extName, "html")) {
			text = MarkdownConverter.markdownToHtml(text);
		}
		return text.getBytes(StandardCharsets.UTF_8);
	}

	private void writeAttachment(HttpServletResponse response, String fileName, byte[] bytes) throws IOException {
		response.setContentType("application/octet-stream");
		// The name is URL-encoded with spaces as %20 so non-ASCII names survive in the header.
		response.setHeader("Content-Disposition", "attachment;filename=" + this.encodeFileName(fileName));
		OutputStream outputStream = response.getOutputStream();
		outputStream.write(bytes);
		outputStream.flush();
	}

	/**
	 * 导出或下载失败：记录日志，响应尚未提交时改为返回错误信息
	 */
	private void sendExportError(HttpServletResponse response, String logMessage, Exception e) {
		logger.error(logMessage, e);
		// Once output is committed the error can only be logged; before that the response is reset
		// and replaced by an error body.
		if (!response.isCommitted()) {
			response.reset();
			ApiResult.warn(ErrorMessage.EXPORT_ERROR, e.getMessage()).send(response);
		}
	}

	private String encodeFileName(String fileName) throws java.io.UnsupportedEncodingException {
		// URLEncoder writes spaces as '+', so they are turned into %20; "My Doc.zip" becomes
		// "My%20Doc.zip".
		return URLEncoder.encode(fileName, StandardCharsets.UTF_8.name()).replace("+", "%20");
	}

	private void fillWordCount(WikiPageContentVo contentVo, String preview) {
		String text = StringUtils.defaultString(preview);
		int wordCount = 0;
		int charsCount = 0;
		boolean inWord = false;
		// Each Han character counts as one word, each run of letters or digits as one word;
		// whitespace is not counted as a character, while punctuation counts as a character and
		// ends a word. "Hello 世界!" gives 3 words and 8 characters.
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			if (Character.isWhitespace(c)) {
				inWord = false;
				continue;
			}
			charsCount++;
			if (Character.UnicodeScript.of(c) == Character.UnicodeScript.HAN) {
				wordCount++;
				inWord = false;
			} else if (Character.isLetterOrDigit(c)) {
				if (!inWord) {
					wordCount++;
				}
				inWord = true;
			} else {
				inWord = false;
			}
		}
		contentVo.setWordCount(wordCount);
		contentVo.setWordCharsCount(charsCount);
	}

	private void fillApiEnv(WikiPageContentVo contentVo, WikiSpace wikiSpace, Integer editorType) {
		// API environments and global variables are only filled for editorType 6.
		if (Objects.equals(editorType, 6)) {
			contentVo.setEnvList(wikiSpaceWebService.listApiEnvironments(wikiSpace.getId()));
			contentVo.setGlobalVariables(wikiSpace.getGlobalVariables());
		}
	}

	/**
	 * 未删除的空间，不存在或已删除时返回 null
	 */
	public WikiSpace getLiveSpace(Long spaceId) {
		if (spaceId == null) {
			return null;
		}
		WikiSpace wikiSpace = wikiSpaceService.getById(spaceId);
		return wikiSpace == null || wikiSpace.isRemoved() ? null : wikiSpace;
	}

	/**
	 * 未删除页面所在的未删除空间；页面不存在、已删除或空间已删除时返回 null
	 */
	private WikiSpace getPageSpace(WikiPage wikiPage) {
		return wikiPage == null || wikiPage.isRemoved() ? null : this.getLiveSpace(wikiPage.getSpaceId());
	}

	/**
	 * A version row only needs its space to be live; it is not checked for removal here.
	 */
	private WikiSpace getVersionSpace(WikiPageVersion pageVersion) {
		return pageVersion == null ? null : this.getLiveSpace(pageVersion.getSpaceId());
	}

	/**
	 * 页面及其空间都未删除，且当前用户可查看该页面
	 */
	public boolean canViewPage(WikiPage wikiPage) {
		WikiSpace wikiSpace = this.getPageSpace(wikiPage);
		return wikiSpace != null && this.canViewPage(wikiSpace, wikiPage);
	}

	public boolean canViewPage(WikiSpace wikiSpace, WikiPage wikiPage) {
		// The check includes the space type, unlike canEditPage.
		return userDataAuthService.canAccessDataByType(wikiSpace.getId(), wikiPage.getId(), wikiSpace.getType(), wikiSpace.getCreateUserId());
	}

	public boolean canEditPage(WikiSpace wikiSpace, WikiPage wikiPage) {
		// Edit rights come from canAccessData without the space type.
		return userDataAuthService.canAccessData(wikiSpace.getId(), wikiPage.getId(), wikiSpace.getCreateUserId());
	}

	/**
	 * 新建位置校验：空间存在、父页面属于该空间、当前用户可在此新建；通过时返回 null
	 */
	private ErrorMessage checkCreateTarget(WikiSpace wikiSpace, Long parentId, ErrorMessage noPermission) {
		if (wikiSpace == null) {
			return ErrorMessage.SPECIFIED_SPACE_NOT_FOUND;
		}
		if (!this.isParentInSpace(wikiSpace.getId(), parentId)) {
			return ErrorMessage.SPACE_AND_PARENT_PAGE_MISMATCH;
		}
		if (!this.canCreateIn(wikiSpace, parentId)) {
			return noPermission;
		}
		return null;
	}

	/**
	 * 根目录（parentId 不大于0），或父页面未删除且属于该空间
	 */
	private boolean isParentInSpace(Long spaceId, Long parentId) {
		// parentId must not be null; callers turn a null parent into 0 first.
		if (parentId <= 0) {
			return true;
		}
		WikiPage parentPage = wikiPageService.getById(parentId);
		return parentPage != null && !parentPage.isRemoved() && Objects.equals(parentPage.getSpaceId(), spaceId);
	}

	/**
	 * 空间编辑者可在任意位置新建，页面协作者可在有权限的页面下新建
	 */
	private boolean canCreateIn(WikiSpace wikiSpace, Long parentId) {
		if (userDataAuthService.canEditData(wikiSpace.getId(), wikiSpace.getCreateUserId())) {
			return true;
		}
		// Without space edit rights the user needs access to the concrete parent page, so creating
		// at the root is refused.
		return parentId != null && parentId > 0 && userDataAuthService.canAccessData(wikiSpace.getId(), parentId, wikiSpace.getCreateUserId());
	}

	/**
	 * 编辑者可导出；查看者需空间允许查看者导出
	 */
	private boolean canExportPage(WikiSpace wikiSpace, WikiPage wikiPage) {
		if (this.canEditPage(wikiSpace, wikiPage)) {
			return true;
		}
		// Viewers may export only when the space sets viewerAllowedExport to 1.
		return Objects.equals(wikiSpace.getViewerAllowedExport(), 1) && this.canViewPage(wikiSpace, wikiPage);
	}

	/**
	 * 当前用户可编辑的页面id，null 表示全部可编辑
	 */
	private Set<Long> listEditablePageIds(WikiSpace wikiSpace) {
		// null means every page is editable; space editors always get null.
		if (userDataAuthService.canEditData(wikiSpace.getId(), wikiSpace.getCreateUserId())) {
			return null;
		}
		Map<Long, UserDataAuth> pageAuthMap;
		try {
			pageAuthMap = userDataAuthService.mapDataAuthsByUser(wikiSpace.getId(), wikiSpace.getCreateUserId());
		} catch (Exception e) {
			// If the page permissions cannot be loaded, nothing is editable.
			return Collections.emptySet();
		}
		if (pageAuthMap.isEmpty()) {
			// A user with no page-level permissions at all also gets null, that is everything
			// editable.
			return null;
		}
		List<PageTreeNode> treeNodes = wikiPageService.listPageTreeNodes(wikiSpace.getId());
		// Permitted ids are resolved against the space's page tree by collectAllowedIds.
		return userDataAuthService.collectAllowedIds(treeNodes, pageAuthMap, null, false, false);
	}

	private Set<Long> listFavoritePageIds(List<Long> pageIds) {
		// Empty input skips the query and returns an empty set.
		if (CollectionUtils.isEmpty(pageIds)) {
			return Collections.emptySet();
		}
		return wikiPageFavoriteService.list(new LambdaQueryWrapper<WikiPageFavorite>()
				.eq(WikiPageFavorite::getUserId, UserContext.getCurrentUser().getUserId())
				.eq(WikiPageFavorite::getFavorite, 1)
				.in(WikiPageFavorite::getPageId, pageIds)
				.select(WikiPageFavorite::getPageId))
				.stream().map(WikiPageFavorite::getPageId).collect(Collectors.toSet());
	}

	/**
	 * 当前用户可见的空间，同空间列表的可见范围
	 */
	private List<WikiSpace> listAccessibleSpaces() {
		DocUserDetails loginUser = UserContext.getCurrentUser();
		LambdaQueryWrapper<WikiSpace> wrapper = new LambdaQueryWrapper<>();
		wrapper.eq(WikiSpace::getDelFlag, 0);
		// Users for whom isManagerCanViewAll is true see every live space; others see type 1
		// spaces, their own spaces, and spaces where they hold data permissions.
		if (!UserContext.isManagerCanViewAll()) {
			Map<Long, Integer> dataAuthCountMap = userDataAuthService.mapDataAuthCounts();
			wrapper.and(x -> {
				x.eq(WikiSpace::getType, 1);
				x.or();
				x.eq(WikiSpace::getCreateUserId, loginUser.getUserId());
				x.or();
				// The id condition is only added when the user holds any data permission.
				x.in(MapUtils.isNotEmpty(dataAuthCountMap), WikiSpace::getId, dataAuthCountMap.keySet());
			});
		}
		return wikiSpaceService.list(wrapper);
	}

	private List<WikiPageVo> buildVoTree(List<WikiPageVo> pageVoList) {
		Set<Long> ids = pageVoList.stream().map(WikiPageVo::getId).collect(Collectors.toSet());
		Map<Long, List<WikiPageVo>> parentMap = pageVoList.stream()
				.collect(Collectors.groupingBy(x -> Optional.ofNullable(x.getParentId()).orElse(0L)));
		// 父页面不在列表中的页面作为根节点
		List<WikiPageVo> roots = pageVoList.stream()
				.filter(x -> x.getParentId() == null || x.getParentId() <= 0 || !ids.contains(x.getParentId()))
				.sorted(Comparator.comparing(WikiPageVo::getSeqNo, Comparator.nullsLast(Integer::compareTo)))
				.collect(Collectors.toList());
		this.setChildren(parentMap, roots);
		return roots;
	}

	/**
	 * Children are sorted by seqNo (nulls last) at every level and attached recursively.
	 */
	private void setChildren(Map<Long, List<WikiPageVo>> parentMap, List<WikiPageVo> parents) {
		for (WikiPageVo parent : parents) {
			List<WikiPageVo> children = parentMap.get(parent.getId());
			if (CollectionUtils.isEmpty(children)) {
				continue;
			}
			children = children.stream()
					.sorted(Comparator.comparing(WikiPageVo::getSeqNo, Comparator.nullsLast(Integer::compareTo)))
					.collect(Collectors.toList());
			parent.setChildren(children);
			this.setChildren(parentMap, children);
		}
	}

	/**
	 * 空间内指定删除状态的页面：父页面id -> 子页面id
	 */
	private Map<Long, List<Long>> mapChildren(Long spaceId, Integer delFlag) {
		// A null parent id is grouped under 0, the root.
		return wikiPageService.list(new LambdaQueryWrapper<WikiPage>()
				.eq(WikiPage::getSpaceId, spaceId)
				.eq(WikiPage::getDelFlag, delFlag)
				.select(WikiPage::getId, WikiPage::getParentId))
				.stream().collect(Collectors.groupingBy(x -> Optional.ofNullable(x.getParentId()).orElse(0L),
						Collectors.mapping(WikiPage::getId, Collectors.toList())));
	}

	/**
	 * 页面本身及其同一删除状态下的全部子页面id
	 */
	private Set<Long> collectPageIds(Long spaceId, Long pageId, Integer delFlag) {
		return this.collectSubtree(pageId, this.mapChildren(spaceId, delFlag));
	}

	/**
	 * Breadth-first walk from pageId; the ordered set returns the page first, then its children
	 * level by level, and skips ids already seen, so a loop in the data cannot repeat. With
	 * {1:[2,3], 2:[4]} starting at 1 the result is [1, 2, 3, 4].
	 */
	private Set<Long> collectSubtree(Long pageId, Map<Long, List<Long>> childrenMap) {
		Set<Long> pageIds = new LinkedHashSet<>();
		LinkedList<Long> queue = new LinkedList<>();
		queue.add(pageId);
		while (!queue.isEmpty()) {
			Long currentId = queue.poll();
			if (pageIds.add(currentId)) {
				queue.addAll(childrenMap.getOrDefault(currentId, Collections.emptyList()));
			}
		}
		return pageIds;
	}

	private void updateDelFlag(Set<Long> pageIds, Integer delFlag, DocUserDetails currentUser) {
		// An empty set does nothing, which also keeps an empty IN clause out of the SQL.
		if (CollectionUtils.isEmpty(pageIds)) {
			return;
		}
		LambdaUpdateWrapper<WikiPage> updateWrapper = new LambdaUpdateWrapper<>();
		updateWrapper.set(WikiPage::getDelFlag, delFlag);
		updateWrapper.set(WikiPage::getUpdateTime, new Date());
		updateWrapper.set(WikiPage::getUpdateUserId, currentUser.getUserId());
		updateWrapper.set(WikiPage::getUpdateUserName, currentUser.getUsername());
		updateWrapper.in(WikiPage::getId, pageIds);
		wikiPageService.update(updateWrapper);
	}

	/**
	 * Unparsable entries turn into 0 and are dropped along with negatives and repeats; "3,
	 * x,3,-1,5" becomes [3, 5].
	 */
	private List<Long> splitIds(String ids) {
		if (StringUtils.isBlank(ids)) {
			return Collections.emptyList();
		}
		return Stream.of(ids.split(","))
				.map(x -> NumberUtils.toLong(StringUtils.trim(x)))
				.filter(x -> x > 0)
				.distinct()
				.collect(Collectors.toList());
	}

	private String lockKey(Long pageId) {
		return CacheKeys.WIKI_LOCK_PAGE + pageId;
	}

	/**
	 * 其他用户持有的编辑锁，未锁定或为自己持有时返回 null
	 */
	private DocUserDetails getOtherLockUser(Long pageId, DocUserDetails currentUser) {
		DocUserDetails lockUser = CacheHelper.get(this.lockKey(pageId), DocUserDetails.class);
		// Returns null when the page is unlocked or locked by the current user, so callers only
		// see locks held by someone else.
		return lockUser != null && !Objects.equals(lockUser.getUserId(), currentUser.getUserId()) ? lockUser : null;
	}
}
