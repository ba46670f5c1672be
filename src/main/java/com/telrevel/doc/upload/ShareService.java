/*
 * Serves the read paths that work without a login: shared spaces, single shared pages,
 * integrations that group several spaces, and the paid and password access around them. Most entry
 * points first resolve a share key as a space uuid and, if no space matches, as a page found by
 * the same key. They then apply the publication, charge-user and version checks before reading
 * live page tables or version snapshot rows. Page trees are rebuilt in memory from flat rows
 * grouped by parent id, then searched for one node or flattened into id lists that limit search
 * and access. It also builds the office editor configuration and handles its save callback,
 * renders PlantUML, fetches or proxies remote content, and validates protected content.
 */
package com.telrevel.doc.upload;

import cn.hutool.core.io.FileUtil;
import cn.hutool.core.io.file.FileNameUtil;
import cn.hutool.core.util.CharsetUtil;
import cn.hutool.extra.servlet.ServletUtil;
import cn.hutool.http.HtmlUtil;
import cn.hutool.http.HttpRequest;
import cn.hutool.http.HttpResponse;
import cn.hutool.http.HttpUtil;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONObject;
import com.alibaba.fastjson2.TypeReference;
import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.telrevel.doc.data.repository.manage.entity.PageViewLog;
import com.telrevel.doc.data.repository.manage.entity.WikiDynamicPassword;
import com.telrevel.doc.data.repository.manage.entity.WikiIntegrate;
import com.telrevel.doc.data.repository.manage.entity.WikiPage;
import com.telrevel.doc.data.repository.manage.entity.WikiPageContent;
import com.telrevel.doc.data.repository.manage.entity.WikiPageFile;
import com.telrevel.doc.data.repository.manage.entity.WikiPageVersion;
import com.telrevel.doc.data.repository.manage.entity.WikiSpace;
import com.telrevel.doc.data.repository.manage.entity.WikiVersionControl;
import com.telrevel.doc.data.repository.manage.mapper.WikiPageContentMapper;
import com.telrevel.doc.data.repository.manage.mapper.WikiPageMapper;
import com.telrevel.doc.data.repository.manage.mapper.WikiPageVersionMapper;
import com.telrevel.doc.data.repository.manage.param.HanLpParam;
import com.telrevel.doc.data.repository.manage.param.SearchPageParam;
import com.telrevel.doc.data.repository.manage.vo.SpaceNewsVo;
import com.telrevel.doc.enums.ErrorMessage;
import com.telrevel.doc.enums.FileCategory;
import com.telrevel.doc.enums.FileSource;
import com.telrevel.doc.enums.PageStatColumn;
import com.telrevel.doc.enums.ShareType;
import com.telrevel.doc.enums.SpaceKind;
import com.telrevel.doc.x.assertion.AssertionException;
import com.telrevel.doc.x.result.ApiResult;
import com.telrevel.doc.x.result.Result;
import com.telrevel.doc.release.IdGenerator;
import com.telrevel.doc.release.MessageUtil;
import com.telrevel.doc.release.TermScorer;
import com.telrevel.doc.apiquery.ReplaceKeywordResult;
import com.telrevel.doc.apiquery.SearchParagraph;
import com.telrevel.doc.config.ManageConfig;
import com.telrevel.doc.user.DocUserDetails;
import com.telrevel.doc.user.UserContext;
import com.telrevel.doc.commerce.OrderStatus;
import com.telrevel.doc.ai.chat.AiSyncService;
import com.telrevel.doc.license.LicenseService;
import com.telrevel.doc.config2.SystemConfigHolder;
import com.telrevel.doc.config2.SystemSettingProperties;
import com.telrevel.doc.service.PageViewLogService;
import com.telrevel.doc.service.SystemConfigService;
import com.telrevel.doc.service.UserDataAuthService;
import com.telrevel.doc.service.WikiDynamicPasswordManager;
import com.telrevel.doc.service.WikiDynamicPasswordVisitManager;
import com.telrevel.doc.service.WikiIntegrateManager;
import com.telrevel.doc.service.WikiPageContentManager;
import com.telrevel.doc.service.WikiPageFileManager;
import com.telrevel.doc.service.WikiPageManager;
import com.telrevel.doc.service.WikiPageVersionManager;
import com.telrevel.doc.service.WikiStatisticsActionFlowManager;
import com.telrevel.doc.service.WikiVersionControlManager;
import com.telrevel.doc.openapi.param.IntegrateMenuConfig;
import com.telrevel.doc.openapi.param.PageSearchSpaceInfo;
import com.telrevel.doc.openapi.param.PageUpdateParam;
import com.telrevel.doc.storage.InMemoryMultipartFile;
import com.telrevel.doc.storage.StorageType;
import com.telrevel.doc.vo.PageContentQuote;
import com.telrevel.doc.vo.PageQuoteDetail;
import com.telrevel.doc.vo.ProtectedValidateVo;
import com.telrevel.doc.vo.UploadOriginFileVo;
import com.telrevel.doc.vo.WikiPageVo;
import com.telrevel.doc.util.FilePathUtil;
import com.telrevel.doc.util.JwtHelper;
import com.telrevel.doc.util.ProtectedContentUtils;
import com.telrevel.doc.util.SearchTokenizer;
import com.telrevel.doc.util.SecurityUtil;
import com.telrevel.doc.param.IntegrateSpaceParam;
import com.telrevel.doc.param.OnlyofficeCallbackParam;
import com.telrevel.doc.param.OnlyofficeConfigParam;
import com.telrevel.doc.param.OpenPageDetailParam;
import com.telrevel.doc.param.OrderStatusParam;
import com.telrevel.doc.param.PaymentCreateResult;
import com.telrevel.doc.param.ProtectedValidateParam;
import com.telrevel.doc.param.RequestUrlParam;
import com.telrevel.doc.param.SharePageListParam;
import com.telrevel.doc.param.SharePasswordParam;
import com.telrevel.doc.param.SpaceVersionControlParam;
import com.telrevel.doc.api.vo.OnlyofficeConfigVo;
import com.telrevel.doc.api.vo.PaymentCreateVo;
import com.telrevel.doc.api.vo.PaymentInfoVo;
import com.telrevel.doc.api.vo.PaymentStatusVo;
import com.telrevel.doc.api.vo.SharePasswordVo;
import com.telrevel.doc.api.vo.ShareWikiSpaceVo;
import com.telrevel.doc.api.vo.WikiPageContentVo;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Stack;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.annotation.Resource;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.sourceforge.plantuml.SourceStringReader;
import net.sourceforge.plantuml.code.Transcoder;
import net.sourceforge.plantuml.code.TranscoderUtil;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * 查询逻辑，主要包含无需登录能查询到的业务逻辑
 */
@Service
public class ShareService {
	private static Logger logger = LoggerFactory.getLogger(ShareService.class);
	@Resource
	WikiPageManager wikiPageService;
	@Resource
	WikiPageWebService wikiPageWebService;
	@Resource
	WikiPageMapper wikiPageMapper;
	/**
	 * Written fully qualified because wikiSpaceWebService is injected with a different class of
	 * the same simple name. This one serves space lookups by id, key and status.
	 */
	@Resource
	com.telrevel.doc.service.WikiSpaceManager wikiSpaceService;
	@Resource
	WikiPageContentManager wikiPageContentService;
	@Resource
	WikiPageFileManager wikiPageFileService;
	@Resource
	WikiPageContentMapper wikiPageContentMapper;
	@Resource
	WikiPageVersionMapper wikiPageVersionMapper;
	@Resource
	WikiStatisticsActionFlowManager visitStatService;
	/**
	 * Only isUpgradeExpired is used. When it returns true, sharing is limited to the ids from
	 * listSpaceIdsByStatus or listPageIds.
	 */
	@Resource
	LicenseService systemAuthService;
	@Resource
	WikiIntegrateManager wikiIntegrateService;
	@Resource
	WikiDynamicPasswordManager wikiDynamicPasswordService;
	@Resource
	SystemConfigService systemConfigService;
	@Resource
	WikiDynamicPasswordVisitManager wikiDynamicPasswordVisitService;
	@Resource
	WikiVersionControlManager wikiVersionControlService;
	@Resource
	WikiPageVersionManager wikiPageVersionService;
	@Resource
	UserDataAuthService userDataAuthService;
	@Resource
	PageViewLogService pageViewLogService;
	/**
	 * A different class from the one behind wikiSpaceService, despite the same simple name; here
	 * it only lists a space's API environments.
	 */
	@Resource
	com.telrevel.doc.core.upload.WikiSpaceManager wikiSpaceWebService;
	@Resource
	DocumentImportService documentImportService;
	/**
	 * Called only from onlyOfficeCallback, to push a saved file when the space's AI sync flag
	 * equals 1.
	 */
	@Resource
	AiSyncService aiSearchService;

	/**
	 * Checks run in this order: the integration must exist, it must be published or the caller
	 * must be its charge user, a version must be given when it is versioned, and the requested
	 * space must be one of the bound uuids. Only then is the view built through getSpaceView with
	 * inner false, so open_doc is not required.
	 */
	public Result<ShareWikiSpaceVo> getIntegrateSpaceView(IntegrateSpaceParam integrateParam) {
		WikiIntegrate wikiIntegrate = wikiIntegrateService.findIntegrateByKey(integrateParam.getIntegrate());
		if (wikiIntegrate == null) {
			return ApiResult.warn(ErrorMessage.DOCUMENT_NOT_FOUND);
		}
		// An integration status other than 2 lets through only the logged-in charge user;
		// anonymous visitors get DOCUMENT_NOT_PUBLISHED.
		if (!Objects.equals(wikiIntegrate.getIntegrateStatus(), 2)) {
			DocUserDetails currentUser = UserContext.getCurrentUser();
			if (currentUser == null || !Objects.equals(wikiIntegrate.getChargeUserId(), currentUser.getUserId())) {
				return ApiResult.warn(ErrorMessage.DOCUMENT_NOT_PUBLISHED);
			}
		}
		if (Objects.equals(wikiIntegrate.getVersionControl(), 1) && integrateParam.getVersion() == null) {
			return ApiResult.warn(ErrorMessage.DOCUMENT_VERSION_NOT_SELECTED);
		}
		String bindSpace = wikiIntegrate.getSpaceUuid();
		if (Objects.equals(wikiIntegrate.getVersionControl(), 1)) {
			// Source type 2 selects the integration's snapshot for the requested version. A
			// missing snapshot ends with an empty ok result, not a warning, unlike the other
			// failures here.
			WikiVersionControl versionControl = wikiVersionControlService.findVersionControl(2, wikiIntegrate.getId(), integrateParam.getVersion());
			if (versionControl == null) {
				return ApiResult.ok();
			}
			bindSpace = versionControl.getSpaceUuid();
		}
		// bindSpace holds comma-separated uuids, and containsAny is true when the requested space
		// string contains any of them. For example, bound "s1,s2" with requested "s2" passes, and
		// requested "s3" gets DOCUMENT_NOT_FOUND.
		if (bindSpace == null || !StringUtils.containsAny(integrateParam.getSpace(), bindSpace.split(","))) {
			return ApiResult.warn(ErrorMessage.DOCUMENT_NOT_FOUND);
		}
		return this.getSpaceView(integrateParam.getSpace(), false);
	}

	/**
	 * The key is tried as a space uuid first (open_doc must be 1 only when inner is true), then as
	 * a page share key. For a page share, the owning space is loaded and its version control, uuid
	 * and name are replaced in memory by the page's values, so the returned view describes the
	 * shared page. None of these changes is saved here.
	 */
	public Result<ShareWikiSpaceVo> getSpaceView(String space, boolean inner) {
		WikiSpace wikiSpace = this.getSpaceByUuid(space, inner);
		if (wikiSpace == null) {
			WikiPage wikiPage = wikiPageService.findPageByTitle(space);
			if (wikiPage == null) {
				return ApiResult.warn(ErrorMessage.DOCUMENT_NOT_FOUND);
			}
			wikiSpace = wikiSpaceService.getById(wikiPage.getSpaceId());
			// Setting version control to 0 makes a single-page share always read live pages, never
			// snapshots.
			wikiSpace.setVersionControl(0);
			wikiSpace.setUuid(wikiPage.getUuid());
			wikiSpace.setName(wikiPage.getName());
		}
		// After the license upgrade has expired, only spaces listed by listSpaceIdsByStatus(inner)
		// may still be shown.
		if (systemAuthService.isUpgradeExpired() && !wikiSpaceService.listSpaceIdsByStatus(inner).contains(wikiSpace.getId())) {
			return ApiResult.warn(ErrorMessage.VERSION_LIMIT_SINGLE_SPACE_PUBLICATION);
		}
		ShareWikiSpaceVo spaceVo = new ShareWikiSpaceVo();
		spaceVo.setId(wikiSpace.getId());
		spaceVo.setName(wikiSpace.getName());
		spaceVo.setLogoUrl(wikiSpace.getLogoUrl());
		spaceVo.setCoverUrl(wikiSpace.getCoverUrl());
		spaceVo.setSpaceExplain(wikiSpace.getSpaceExplain());
		spaceVo.setOpenDoc(wikiSpace.getOpenDoc());
		spaceVo.setUuid(wikiSpace.getUuid());
		spaceVo.setCopyControl(wikiSpace.getCopyControl());
		spaceVo.setCopyControlLine(wikiSpace.getCopyControlLine());
		spaceVo.setStatisticsKey(wikiSpace.getStatisticsKey());
		spaceVo.setVersionControl(wikiSpace.getVersionControl());
		spaceVo.setShareDisplay(wikiSpace.getShareDisplay());
		spaceVo.setGlobalVariables(wikiSpace.getGlobalVariables());
		spaceVo.setAiSyncEnable(wikiSpace.getAiSyncEnable());
		// The API environment list is fetched for each request and is not cached in the view.
		spaceVo.setEnvList(wikiSpaceWebService.listApiEnvironments(wikiSpace.getId()));
		return ApiResult.ok(spaceVo);
	}

	/**
	 * <p>pageIds 为 null 时不按页面筛选
	 */
	public Result<List<SpaceNewsVo>> search(SearchPageParam param) {
		// spaceMap=spaceId->wikiSpace
		int spaceLimit = 0;
		// Every search hit's space id is looked up in this map afterwards to fill in the space
		// uuid and name, so each branch below must put in every space it lets the query reach.
		Map<Long, WikiSpace> spaceMap = new HashMap<>();
		// Filled only in the integration branch, and kept unmerged so that each hit can be mapped
		// back to the menu entry's page uuid. In the space branch it stays empty.
		List<PageSearchSpaceInfo> spaceInfoList = new LinkedList<>();
		boolean isVersion;
		// Branch one: a space key. It is resolved with inner true, so a plain space match must
		// have open_doc = 1.
		if (StringUtils.isNotBlank(param.getSpace())) {
			WikiSpace wikiSpace = this.getSpaceByUuid(param.getSpace(), true);
			if (wikiSpace == null) {
				WikiPage wikiPage = wikiPageService.findPageByTitle(param.getSpace());
				if (wikiPage == null) {
					return ApiResult.ok();
				}
				// The key named a shared page, so the search is narrowed to that page and all its
				// descendants through param.pageIds. Version control is forced to 0 so the live
				// content table is searched.
				wikiSpace = wikiSpaceService.getById(wikiPage.getSpaceId());
				wikiSpace.setVersionControl(0);
				// 单页面分享：只搜索该页面及其子页面
				WikiPageVo pageVo = this.findPageTree(wikiPage.getSpaceId(), wikiPage.getId());
				// The root page's own id is included, so a page with no children still yields a
				// one-item list.
				List<Long> pageIdList = this.collectPageIds(pageVo);
				if (CollectionUtils.isEmpty(pageIdList)) {
					return ApiResult.ok();
				}
				param.setPageIds(pageIdList);
			}
			// A versioned space without a chosen version returns an empty ok result instead of
			// searching.
			if (Objects.equals(wikiSpace.getVersionControl(), 1) && param.getVersion() == null) {
				return ApiResult.ok();
			}
			isVersion = Objects.equals(wikiSpace.getVersionControl(), 1);
			spaceMap.put(wikiSpace.getId(), wikiSpace);
			// The space scope has no page list here; the page limit for a page share travels in
			// param.pageIds instead.
			param.setSpaceIds(Collections.singletonList(PageSearchSpaceInfo.of(wikiSpace.getId())));
		} else if (StringUtils.isNotBlank(param.getIntegrate())) {
			// 查询集成空间
			WikiIntegrate wikiIntegrate = wikiIntegrateService.findIntegrateByKey(param.getIntegrate());
			// Branch two: an integration key. Each failure below returns an empty ok result, not a
			// warning as getIntegrateSpaceView does.
			if (wikiIntegrate == null) {
				return ApiResult.ok();
			}
			if (!Objects.equals(wikiIntegrate.getIntegrateStatus(), 2)) {
				DocUserDetails currentUser = UserContext.getCurrentUser();
				if (currentUser == null || !Objects.equals(wikiIntegrate.getChargeUserId(), currentUser.getUserId())) {
					return ApiResult.ok();
				}
			}
			if (Objects.equals(wikiIntegrate.getVersionControl(), 1) && param.getVersion() == null) {
				return ApiResult.ok();
			}
			isVersion = Objects.equals(wikiIntegrate.getVersionControl(), 1);
			String menuContent = wikiIntegrate.getMenuContent();
			// For a versioned integration, the menu comes from the version snapshot, so the search
			// covers the spaces as they were configured in that version.
			if (Objects.equals(wikiIntegrate.getVersionControl(), 1)) {
				WikiVersionControl versionControl = wikiVersionControlService.findVersionControl(2, wikiIntegrate.getId(), param.getVersion());
				if (versionControl == null) {
					return ApiResult.ok();
				}
				menuContent = versionControl.getMenuContent();
			}
			List<IntegrateMenuConfig> wikiSpaceConfList = IntegrateMenuConfig.getSpaceList(menuContent);
			// 根据集成空间数据，查询spaceMap与spaceInfoMap
			if (CollectionUtils.isEmpty(wikiSpaceConfList)) {
				return ApiResult.ok();
			}
			List<String> spaceUuidList = wikiSpaceConfList.stream().map(IntegrateMenuConfig::getSpaceUuid).collect(Collectors.toList());
			// Spaces are resolved from the menu's uuids with false as the second argument. Menu
			// entries whose uuid matches no space are skipped in the loop below.
			List<WikiSpace> wikiSpaceList = wikiSpaceService.listSpacesByKeys(spaceUuidList, false);
			if (wikiSpaceList.isEmpty()) {
				return ApiResult.ok();
			}
			boolean spaceIdHasPage = false;
			Map<String, WikiSpace> wikiSpaceMap = wikiSpaceList.stream().collect(Collectors.toMap(WikiSpace::getUuid, Function.identity()));
			// Menu entries are grouped by space uuid, so a space's page tree is built at most once
			// even when several menu entries point into it.
			for (Map.Entry<String, List<IntegrateMenuConfig>> entry : wikiSpaceConfList.stream().collect(Collectors.groupingBy(IntegrateMenuConfig::getSpaceUuid)).entrySet()) {
				WikiSpace wikiSpace = wikiSpaceMap.get(entry.getKey());
				if (wikiSpace == null) {
					continue;
				}
				// 过滤空间页面
				List<WikiPageVo> wikiSpacePageList = null;
				// Each menu entry becomes one search scope. An entry with no page uuid keeps
				// pageIds null, which stands for the whole space.
				for (IntegrateMenuConfig spaceConf : entry.getValue()) {
					PageSearchSpaceInfo spaceInfo = new PageSearchSpaceInfo();
					spaceInfo.setSpaceId(wikiSpace.getId());
					if (StringUtils.isNotBlank(spaceConf.getSpacePageUuid())) {
						// An entry whose page uuid no longer resolves, or whose page is missing
						// from the tree, is dropped rather than widened to the whole space.
						WikiPage spacePage = wikiPageService.findPageByPath(spaceConf.getSpacePageUuid());
						if (spacePage == null) {
							continue;
						}
						// The tree is built lazily and only once per space, from snapshot rows
						// when the integration is versioned.
						if (wikiSpacePageList == null) {
							wikiSpacePageList = buildPageTree(wikiSpace.getId(), param.getVersion(), isVersion);
						}
						WikiPageVo pageVo = this.findPageNodeById(spacePage.getId(), wikiSpacePageList);
						List<Long> pageIdList = this.collectPageIds(pageVo);
						if (CollectionUtils.isEmpty(pageIdList)) {
							continue;
						}
						// Set once any scope is narrowed to pages, and passed to the query through
						// setSpaceIdHasPage.
						spaceIdHasPage = true;
						spaceInfo.setPageIds(pageIdList);
						spaceInfo.setSpacePageUuid(spaceConf.getSpacePageUuid());
					}
					spaceInfoList.add(spaceInfo);
				}
			}
			// When every menu entry was dropped, nothing can be searched.
			if (CollectionUtils.isEmpty(spaceInfoList)) {
				return ApiResult.ok();
			}
			// 记录全部空间，按空间分组搜索范围
			spaceMap.putAll(wikiSpaceList.stream().collect(Collectors.toMap(WikiSpace::getId, Function.identity())));
			// Scopes of the same space are merged so the query receives one scope per space.
			Map<Long, List<PageSearchSpaceInfo>> spaceInfoGroupMap = spaceInfoList.stream().collect(Collectors.groupingBy(PageSearchSpaceInfo::getSpaceId));
			LinkedList<PageSearchSpaceInfo> _spaceIdList = new LinkedList<>();
			// 整理spaceInfoList，(空间、页面)多个范围合并
			spaceInfoGroupMap.forEach((spaceId, infoList) -> {
				// If any entry for a space has no page list, the merged scope keeps pageIds null
				// and covers the whole space. Otherwise it takes the distinct union. For example,
				// space 7 with entries [1,2] and [2,3] becomes [1,2,3], but adding an entry with
				// no page list makes it null.
				PageSearchSpaceInfo searchSpaceInfo = new PageSearchSpaceInfo();
				searchSpaceInfo.setSpaceId(spaceId);
				if (infoList.stream().noneMatch(x -> CollectionUtils.isEmpty(x.getPageIds()))) {
					searchSpaceInfo.setPageIds(infoList.stream()
							.filter(x -> CollectionUtils.isNotEmpty(x.getPageIds()))
							.flatMap(x -> x.getPageIds().stream())
							.distinct()
							.collect(Collectors.toList()));
				}
				_spaceIdList.add(searchSpaceInfo);
			});
			// param.spaceIds gets the merged scopes, while spaceInfoList keeps the per-entry
			// scopes used later to assign spacePageUuid.
			param.setSpaceIds(_spaceIdList);
			param.setSpaceIdHasPage(spaceIdHasPage);
		} else {
			// With neither a space key nor an integration key there is nothing to search.
			return ApiResult.ok();
		}

		String keywordsStr = StringUtils.trim(param.getKeywords());
		List<String> keywordsList = new LinkedList<>();
		if (StringUtils.isNotBlank(keywordsStr)) {
			// Every token is kept in keywordsList for scoring previews and titles; only the first
			// 20 go into the SQL parameters.
			List<HanLpParam> hanLpList = SearchTokenizer.segment(keywordsStr, 50);
			// 全部关键字
			keywordsList.addAll(hanLpList.stream().map(HanLpParam::getText).collect(Collectors.toList()));
			// 限制数量以后的关键字
			List<HanLpParam> sqlList = hanLpList.stream().limit(20L).collect(Collectors.toList());
			param.setKeywordList(sqlList);
			// The SQL match string is the first tokens joined by single spaces, for example tokens
			// a, b, c give "a b c".
			param.setMatchKeywords(sqlList.stream().map(HanLpParam::getText).collect(Collectors.joining(" ")));
			// Rule 0 is kept only for a name-only search (fromName true and fromContent false);
			// every other combination uses the configured search match rule. With blank keywords
			// none of these parameters are set.
			param.setSearchMatchRule(0);
			if (!param.isFromName() || param.isFromContent()) {
				param.setSearchMatchRule(SystemConfigHolder.getWikiSetting().getSearchMatchRule());
			}
		}
		List<SpaceNewsVo> spaceNewsList;
		// The versioned path queries snapshot rows and the other path queries live content; both
		// receive the same param built above.
		if (isVersion) {
			if (param.getVersion() == null) {
				return ApiResult.ok();
			}
			spaceNewsList = wikiPageVersionMapper.getNewsList(param);
		} else {
			spaceNewsList = wikiPageContentMapper.getNewsList(param);
		}
		// An empty or null list is returned as it is, without scoring.
		if (CollectionUtils.isEmpty(spaceNewsList)) {
			return ApiResult.ok(spaceNewsList);
		}
		spaceNewsList.forEach(x -> {
			int matchScore = 0;
			int continuousScore = 0;
			WikiSpace wikiSpace = spaceMap.get(x.getSpaceId());
			x.setSpace(wikiSpace.getUuid());
			x.setSpaceName(wikiSpace.getName());
			// The first unmerged scope of the hit's space that covers its page supplies
			// spacePageUuid. In the space branch the list is empty, so none is set.
			spaceInfoList.stream()
					.filter(y -> Objects.equals(y.getSpaceId(), x.getSpaceId()) && (y.getPageIds() == null || y.getPageIds().contains(x.getPageId())))
					.findFirst().ifPresent(spaceInfo -> x.setSpacePageUuid(spaceInfo.getSpacePageUuid()));
			// 处理简介内容文本搜索
			String previewContent = x.getPreviewContent();
			// The raw preview is cleared first, so the hit keeps either the best matching
			// paragraph or a short plain-text excerpt, never the full text.
			if (previewContent != null) {
				x.setPreviewContent(null);
				List<SearchParagraph> searchParagraphList = TermScorer.matchParagraphs(previewContent, keywordsList);
				if (CollectionUtils.isNotEmpty(searchParagraphList)) {
					x.setParagraphList(searchParagraphList);
					x.setPreviewContent(searchParagraphList.get(0).getContent());
					// matchScore sums all paragraph scores, while continuousScore keeps only the
					// largest paragraph value.
					matchScore += searchParagraphList.stream().map(SearchParagraph::getMatchScore).reduce(0, Integer::sum);
					continuousScore = searchParagraphList.stream().map(SearchParagraph::getContinuousScore).max(Integer::compare).orElse(0);
				}
				// With no matching paragraph, the excerpt is the first 50 characters: newlines
				// become spaces, carriage returns are removed, then HTML tags are stripped. A
				// 120-character preview with no match yields at most 50 characters.
				if (StringUtils.isBlank(x.getPreviewContent())) {
					// 取前50个字的简介
					String start50Content = previewContent.substring(0, Math.min(previewContent.length(), 50));
					x.setPreviewContent(HtmlUtil.cleanHtmlTag(StringUtils.replaceEach(start50Content, new String[]{"\n", "\r"}, new String[]{" ", ""})));
				}
			}
			// 处理标题搜索
			String title = x.getPageTitle();
			if (title != null) {
				// The title is stripped of HTML, rewritten by replaceKeywords, and its scores are
				// added. The continuous score takes the larger of the title and paragraph values.
				ReplaceKeywordResult replaceResult = TermScorer.replaceKeywords(HtmlUtil.cleanHtmlTag(title), keywordsList);
				x.setPageTitle(replaceResult.getContent());
				matchScore += replaceResult.getMatchScore();
				continuousScore = Math.max(continuousScore, replaceResult.getContinuousScore());
			}
			// These two scores drive the sort below: continuousScore decides first, matchScore
			// breaks ties, and reversed() makes both descending.
			x.setMatchScore(matchScore);
			x.setContinuousScore(continuousScore);
		});
		// 排序
		spaceNewsList.sort(Comparator.comparing(SpaceNewsVo::getContinuousScore)
				.thenComparing(SpaceNewsVo::getMatchScore)
				.reversed());
		return ApiResult.ok(spaceNewsList);
	}

	/**
	 * Returns the seqNo-sorted page tree for a share key. open_doc is required only for
	 * SpaceKind.SPACE. A page key uses its owning space's tree, pruned to that page's subtree. For
	 * INTEGRATE, the integration's publication state is checked and its version flag replaces the
	 * space's.
	 */
	public Result<List<WikiPageVo>> listPageTree(SharePageListParam pageListParam, SpaceKind spaceKind) {
		Long pageId = null;
		int pageFlag = 0;
		boolean isSpace = Objects.equals(spaceKind, SpaceKind.SPACE);
		WikiSpace wikiSpace = this.getSpaceByUuid(pageListParam.getSpace(), isSpace);
		if (wikiSpace == null) {
			WikiPage wikiPage = wikiPageService.findPageByTitle(pageListParam.getSpace());
			if (wikiPage == null) {
				return ApiResult.warn(ErrorMessage.DOCUMENT_NOT_FOUND);
			}
			pageId = wikiPage.getId();
			pageFlag = 1;
			wikiSpace = wikiSpaceService.getById(wikiPage.getSpaceId());
		}
		// A single-page share never reads snapshots unless the integration branch below turns
		// versioning back on.
		boolean isVersion = pageFlag == 0 && Objects.equals(wikiSpace.getVersionControl(), 1);
		if (Objects.equals(spaceKind, SpaceKind.INTEGRATE)) {
			WikiIntegrate wikiIntegrate = wikiIntegrateService.findIntegrateByKey(pageListParam.getIntegrate());
			if (wikiIntegrate == null) {
				return ApiResult.warn(ErrorMessage.DOCUMENT_NOT_FOUND);
			}
			if (!Objects.equals(wikiIntegrate.getIntegrateStatus(), 2)) {
				DocUserDetails currentUser = UserContext.getCurrentUser();
				if (currentUser == null || !Objects.equals(wikiIntegrate.getChargeUserId(), currentUser.getUserId())) {
					return ApiResult.warn(ErrorMessage.DOCUMENT_NOT_PUBLISHED);
				}
			}
			// This overrides isVersion even for a page key, so a versioned integration reads
			// snapshot rows for the chosen version.
			isVersion = Objects.equals(wikiIntegrate.getVersionControl(), 1);
		}
		// A versioned source without a version yields an empty list here, which becomes an empty
		// ok result.
		List<WikiPageVo> pageVoList = buildPageTree(wikiSpace.getId(), pageListParam.getVersion(), isVersion);
		if (CollectionUtils.isEmpty(pageVoList)) {
			return ApiResult.ok();
		}
		// The subtree is looked up by the shared page's id. If that page is not in the tree that
		// was built, for example because its release status is filtered out, the result is empty.
		if (pageFlag != 0) {
			// 单页面分享只返回该页面的子树
			WikiPageVo pageVo = this.findPageNodeById(pageId, pageVoList);
			if (pageVo == null) {
				return ApiResult.ok();
			}
			pageVoList = Collections.singletonList(pageVo);
		}
		return ApiResult.ok(pageVoList);
	}

	/**
	 * 创建页面树结构，Key:父节点ID；Value:该父节点下的所有子级节点集合
	 */
	private List<WikiPageVo> buildPageTree(Long spaceId, Long version, boolean isVersion) {
		// Holds parent id to children. It stays empty when no rows match, which ends in an empty
		// list below.
		Map<Long, List<WikiPageVo>> pageMap = new HashMap<>();
		// Snapshot rows are those with yn = 1 for this space and version id, each turned into a
		// node.
		if (isVersion && version != null) {
			// 空间版本控制查询
			LambdaQueryWrapper<WikiPageVersion> versionWrapperX = new LambdaQueryWrapper<>();
			versionWrapperX.eq(WikiPageVersion::getYn, 1);
			versionWrapperX.eq(WikiPageVersion::getSpaceId, spaceId);
			versionWrapperX.eq(WikiPageVersion::getVersionId, version);

			List<WikiPageVersion> versionList = wikiPageVersionService.list(versionWrapperX);
			if (CollectionUtils.isNotEmpty(versionList)) {
				pageMap = versionList.stream().map(WikiPageVo::new).collect(Collectors.groupingBy(WikiPageVo::getParentId));
			}
		} else if (isVersion) {
			// 版本控制空间
			return Collections.emptyList();
		} else {
			// 空间数据查询
			LambdaQueryWrapper<WikiPage> wrapperX = new LambdaQueryWrapper<>();
			// Live rows must be undeleted and in release status 0, 1 or 3. Pages in other statuses
			// and all their descendants are left out of the tree.
			wrapperX.eq(WikiPage::getDelFlag, 0);
			wrapperX.in(WikiPage::getReleaseStatus, 0, 1, 3);
			wrapperX.eq(WikiPage::getSpaceId, spaceId);
			List<WikiPage> pageList = wikiPageService.list(wrapperX);
			if (CollectionUtils.isNotEmpty(pageList)) {
				pageMap = pageList.stream().map(x -> new WikiPageVo(x, true)).collect(Collectors.groupingBy(WikiPageVo::getParentId));
			}
		}
		if (MapUtils.isEmpty(pageMap)) {
			return Collections.emptyList();
		}
		// Roots are the nodes with parent id 0. If rows exist but none has parent 0, this is null
		// and is returned as it is; callers handle it through CollectionUtils.isEmpty or the null
		// check in findPageNodeById.
		List<WikiPageVo> wikiPageVoList = pageMap.get(0L);
		if (CollectionUtils.isNotEmpty(wikiPageVoList)) {
			// Only the root list is sorted here; setChildren sorts each lower level as it attaches
			// it.
			wikiPageVoList = wikiPageVoList.stream().sorted(Comparator.comparingInt(WikiPageVo::getSeqNo)).collect(Collectors.toList());
			setChildren(pageMap, wikiPageVoList);
		}
		return wikiPageVoList;
	}

	/**
	 * 普通公共节点查询
	 */
	private WikiPageVo findPageNodeById(Long pageId, List<WikiPageVo> pageVoList) {
		// A depth-first, pre-order search that returns the first node whose id equals pageId, or
		// null when the list is null or empty or the id is absent. Its cost grows with the size of
		// the whole tree.
		if (CollectionUtils.isEmpty(pageVoList)) {
			return null;
		}
		for (WikiPageVo vo : pageVoList) {
			if (Objects.equals(vo.getId(), pageId)) {
				return vo;
			}
			WikiPageVo pageVo = this.findPageNodeById(pageId, vo.getChildren());
			if (pageVo != null) {
				return pageVo;
			}
		}
		return null;
	}

	/**
	 * 获取页面树中全部页面id值
	 */
	private List<Long> collectPageIds(WikiPageVo wikiPageVo) {
		// A null node gives an immutable empty list. Otherwise the given node and all its
		// descendants are collected with an explicit stack, not by recursion.
		if (wikiPageVo == null) {
			return Collections.emptyList();
		}
		List<Long> idList = new LinkedList<>();
		Stack<WikiPageVo> siteStack = new Stack<>();
		siteStack.add(wikiPageVo);
		// The order of the ids follows stack pops, not tree order. For a root 1 with children
		// [2,3], 1 is popped, 2 and 3 are pushed, then 3 and then 2 are popped, giving [1,3,2].
		while (!siteStack.isEmpty()) {
			WikiPageVo slice = siteStack.pop();
			idList.add(slice.getId());
			if (CollectionUtils.isNotEmpty(slice.getChildren())) {
				siteStack.addAll(slice.getChildren());
			}
		}
		return idList;
	}

	/**
	 * 在空间页面树中查询指定页面节点
	 */
	private WikiPageVo findPageTree(Long spaceId, Long pageId) {
		// Unlike buildPageTree, there is no release-status filter, so any undeleted page of the
		// space is found. Only id, parentId and seqNo are selected, because the result is used
		// only for membership checks and id collection.
		LambdaQueryWrapper<WikiPage> wrapperX = new LambdaQueryWrapper<>();
		wrapperX.eq(WikiPage::getDelFlag, 0);
		wrapperX.eq(WikiPage::getSpaceId, spaceId);
		wrapperX.select(WikiPage::getId, WikiPage::getParentId, WikiPage::getSeqNo);
		List<WikiPage> pageList = wikiPageService.list(wrapperX);
		if (CollectionUtils.isEmpty(pageList)) {
			return null;
		}
		Map<Long, List<WikiPageVo>> pageMap = pageList.stream().map(x -> new WikiPageVo(x, true)).collect(Collectors.groupingBy(WikiPageVo::getParentId));
		List<WikiPageVo> wikiPageVoList = pageMap.get(0L);
		if (CollectionUtils.isNotEmpty(wikiPageVoList)) {
			wikiPageVoList = wikiPageVoList.stream().sorted(Comparator.comparingInt(WikiPageVo::getSeqNo)).collect(Collectors.toList());
			setChildren(pageMap, wikiPageVoList);
		}
		// Returns the node for pageId with its subtree attached, or null when the space has no
		// pages or the page is missing.
		return findPageNodeById(pageId, wikiPageVoList);
	}

	/**
	 * Access is decided entirely by getQuotePageDetail; a null result becomes DOCUMENT_NOT_FOUND.
	 */
	public Result<PageQuoteDetail> quoteDetail(OpenPageDetailParam param) {
		PageQuoteDetail pageQuoteDetail = this.getQuotePageDetail(param);
		if (pageQuoteDetail == null) {
			return ApiResult.warn(ErrorMessage.DOCUMENT_NOT_FOUND);
		}
		// Content is always read from the live content of the detail's space and page, including
		// when the detail came from a snapshot row.
		pageQuoteDetail.setContent(wikiPageContentService.getContentText(pageQuoteDetail.getSpaceId(), pageQuoteDetail.getId()));
		// 保存浏览记录
		DocUserDetails currentUser = UserContext.getCurrentUser();
		// The type of view log follows the key that granted access: integration, then open space,
		// then a logged-in inner view. Public views record param.getUserUuid(), inner views record
		// the current user.
		if (StringUtils.isNotBlank(param.getIntegrate())) {
			pageViewLogService.savePageView(PageViewLog.of(pageQuoteDetail, param.getUserUuid(), ShareType.OPEN_INTEGRATE));
		} else if (StringUtils.isNotBlank(param.getSpace())) {
			pageViewLogService.savePageView(PageViewLog.of(pageQuoteDetail, param.getUserUuid(), ShareType.OPEN_SPACE));
		} else if (currentUser != null) {
			pageViewLogService.savePageView(PageViewLog.of(pageQuoteDetail, currentUser, ShareType.INNER));
		}
		return ApiResult.ok(pageQuoteDetail);
	}

	/**
	 * 页面详情，根据条件判断是否有权限
	 */
	public PageQuoteDetail getQuotePageDetail(OpenPageDetailParam detailParam) {
		// There are three access paths, chosen by which key is present: integration, space or page
		// share, or a logged-in user with no key. Each path returns null on failure and logs the
		// reason.
		DocUserDetails currentUser = UserContext.getCurrentUser();
		String space = null;
		boolean isVersion = false;
		// Integration path: the requested space id must exist and the integration must be
		// published or belong to the caller. Its live menu, not a version snapshot, decides
		// whether this space, or a page subtree inside it, is exposed.
		if (StringUtils.isNotBlank(detailParam.getIntegrate())) {
			WikiSpace wikiSpace = wikiSpaceService.getById(detailParam.getSpaceId());
			if (wikiSpace == null) {
				logger.info("Space not found：{}，{}", detailParam.getSpaceId(), detailParam.getIntegrate());
				return null;
			}
			WikiIntegrate wikiIntegrate = wikiIntegrateService.findIntegrateByKey(detailParam.getIntegrate());
			if (wikiIntegrate == null) {
				logger.info("Integrate not found：{}", detailParam.getIntegrate());
				return null;
			}
			if (!Objects.equals(wikiIntegrate.getIntegrateStatus(), 2) && (currentUser == null || !Objects.equals(wikiIntegrate.getChargeUserId(), currentUser.getUserId()))) {
				logger.info("Page not published：{}", detailParam.getIntegrate());
				return null;
			}
			List<IntegrateMenuConfig> wikiSpaceConfList = IntegrateMenuConfig.getSpaceList(wikiIntegrate.getMenuContent());
			for (IntegrateMenuConfig spaceMenuConf : wikiSpaceConfList) {
				if (!Objects.equals(spaceMenuConf.getSpaceUuid(), wikiSpace.getUuid())) {
					continue;
				}
				// 如果配置了空间target页面，需要判断此页面存不存在，在命中空间选中
				if (StringUtils.isBlank(spaceMenuConf.getSpacePageUuid())) {
					// A menu entry for this space with no page uuid exposes the whole space; the
					// entry's code becomes the detail's space value.
					space = spaceMenuConf.getCode();
					break;
				}
				WikiPage wikiPage = wikiPageService.findPageByPath(spaceMenuConf.getSpacePageUuid());
				if (wikiPage == null) {
					continue;
				}
				// A menu entry with a page uuid exposes only that page's subtree, so the requested
				// page must be found inside it. Otherwise the next entry for the same space is
				// tried.
				WikiPageVo pageVoTree = this.findPageTree(wikiPage.getSpaceId(), wikiPage.getId());
				if (pageVoTree != null) {
					pageVoTree = this.findPageNodeById(detailParam.getPageId(), Collections.singletonList(pageVoTree));
				}
				if (pageVoTree == null) {
					continue;
				}
				space = spaceMenuConf.getCode();
				break;
			}
			if (StringUtils.isBlank(space)) {
				logger.info("Page not found in integrate：{}，{}", detailParam.getSpaceId(), detailParam.getIntegrate());
				return null;
			}
			// The integration's version flag, not the space's, decides whether a snapshot row is
			// read below.
			isVersion = Objects.equals(wikiIntegrate.getVersionControl(), 1);
		} else if (StringUtils.isNotBlank(detailParam.getSpace())) {
			// 资源不存在，判断页面是否存在，且是否包含在本空间
			// 如果是单页面，需判断页面树中有没有此页面
			WikiSpace wikiSpace = this.getSpaceByUuid(detailParam.getSpace(), false);
			if (wikiSpace == null || Objects.equals(wikiSpace.getOpenDoc(), 0)) {
				WikiPage wikiPage = wikiPageService.findPageByTitle(detailParam.getSpace());
				if (wikiPage == null) {
					logger.info("Space not found：{}", detailParam.getSpace());
					return null;
				}
				WikiPageVo pageVoTree = this.findPageTree(wikiPage.getSpaceId(), wikiPage.getId());
				if (pageVoTree != null) {
					pageVoTree = this.findPageNodeById(detailParam.getPageId(), Collections.singletonList(pageVoTree));
				}
				if (pageVoTree == null) {
					logger.info("Page not shares children：{}", detailParam.getPageId());
					return null;
				}
				wikiSpace = wikiSpaceService.getById(wikiPage.getSpaceId());
			} else {
				// Only a real open space key can turn on version reads; page shares always read
				// live pages.
				isVersion = Objects.equals(wikiSpace.getVersionControl(), 1);
			}
			// The space id given in the request must equal the space the key resolved to;
			// otherwise nothing is returned.
			if (!Objects.equals(wikiSpace.getId(), detailParam.getSpaceId())) {
				logger.info("Space not auth：{}，{}", detailParam.getSpaceId(), detailParam.getSpace());
				return null;
			}
			space = detailParam.getSpace();
		} else if (currentUser != null) {
			// Logged-in path: with no share key, access depends on the user's data rights over the
			// space and page. The detail is built at once from the live page, with no space key
			// and no version handling.
			WikiSpace wikiSpace = wikiSpaceService.getById(detailParam.getSpaceId());
			if (wikiSpace != null && userDataAuthService.canAccessDataByType(detailParam.getSpaceId(), detailParam.getPageId(), wikiSpace.getType(), wikiSpace.getCreateUserId())) {
				PageQuoteDetail detail = PageQuoteDetail.from(wikiPageService.getById(detailParam.getPageId()), null, true);
				detail.setSpaceName(wikiSpace.getName());
				return detail;
			}
			logger.info("Not support type");
			return null;
		} else {
			logger.info("Not support type");
			return null;
		}
		PageQuoteDetail pageQuoteDetail = null;
		// When the source is not versioned, the live page is used. When it is versioned and a
		// version is given, the latest snapshot row for that version is used. When it is versioned
		// with no version, the result is null, which the caller turns into DOCUMENT_NOT_FOUND.
		if (!isVersion) {
			WikiPage wikiPage = wikiPageService.getById(detailParam.getPageId());
			pageQuoteDetail = PageQuoteDetail.from(wikiPage, space, false);
		} else if (detailParam.getVersion() != null) {
			WikiPageVersion wikiPageVersion = wikiPageVersionService.findLatestVersion(detailParam.getPageId(), detailParam.getVersion());
			pageQuoteDetail = PageQuoteDetail.from(wikiPageVersion, space, false);
		}
		return pageQuoteDetail;
	}

	/**
	 * 分享页面内容查询，会增加浏览量并记录浏览日志
	 */
	@Transactional(rollbackFor = Exception.class)
	public Result<WikiPageContentVo> getPageForVisit(OpenPageDetailParam detailParam, SpaceKind spaceKind) {
		// By the end of the checks exactly one of wikiPage or wikiPageVersion is set, and that
		// choice decides whether live or snapshot content is rendered below.
		WikiPage wikiPage = null;
		WikiPageVersion wikiPageVersion = null;
		// Becomes SINGLE when the key resolves to a page. It is used for the view log and for
		// attaching API environments.
		SpaceKind kind = spaceKind;
		if (StringUtils.isNotBlank(detailParam.getPageUuid())) {
			wikiPage = wikiPageService.findPageByPath(detailParam.getPageUuid());
			// Direct page share by page uuid: the page must have share flag 1, and an expiration
			// date, if set, must not be earlier than now.
			if (wikiPage == null || !Objects.equals(wikiPage.getShareFlag(), 1) || (wikiPage.getShareExpirationDate() != null && wikiPage.getShareExpirationDate().before(new Date()))) {
				return ApiResult.warn(ErrorMessage.DOCUMENT_NOT_FOUND);
			}
			if (systemAuthService.isUpgradeExpired() && !wikiPageService.listPageIds().contains(wikiPage.getId())) {
				return ApiResult.warn(ErrorMessage.DOCUMENT_NOT_FOUND_001);
			}
			// 判断页面密码
			if (StringUtils.isNotBlank(wikiPage.getSharePassword())) {
				if (StringUtils.isBlank(detailParam.getPassword())) {
					return ApiResult.failure(301, ErrorMessage.PASSWORD_PROMPT);
				}
				if (!Objects.equals(wikiPage.getSharePassword(), detailParam.getPassword())) {
					return ApiResult.failure(301, ErrorMessage.PASSWORD_INCORRECT);
				}
			}
		} else {
			// Key mode resolves the key as listPageTree does: as a space (open_doc required only
			// for SPACE), else as a page share.
			int pageFlag = 0;
			boolean isSpace = Objects.equals(spaceKind, SpaceKind.SPACE);

			WikiSpace wikiSpace = getSpaceByUuid(detailParam.getSpace(), isSpace);
			if (wikiSpace == null) {
				wikiPage = wikiPageService.findPageByTitle(detailParam.getSpace());
				if (wikiPage == null) {
					return ApiResult.warn(ErrorMessage.DOCUMENT_NOT_FOUND);
				}
				pageFlag = 1;
				wikiSpace = wikiSpaceService.getById(wikiPage.getSpaceId());
				kind = SpaceKind.SINGLE;
			}
			boolean isVersion = pageFlag == 0 && Objects.equals(wikiSpace.getVersionControl(), 1);
			if (Objects.equals(spaceKind, SpaceKind.INTEGRATE)) {
				WikiIntegrate wikiIntegrate = wikiIntegrateService.findIntegrateByKey(detailParam.getIntegrate());
				if (wikiIntegrate == null) {
					return ApiResult.warn(ErrorMessage.DOCUMENT_NOT_FOUND);
				}
				if (!Objects.equals(wikiIntegrate.getIntegrateStatus(), 2)) {
					DocUserDetails currentUser = UserContext.getCurrentUser();
					if (currentUser == null || !Objects.equals(wikiIntegrate.getChargeUserId(), currentUser.getUserId())) {
						return ApiResult.warn(ErrorMessage.DOCUMENT_NOT_PUBLISHED);
					}
				}
				isVersion = Objects.equals(wikiIntegrate.getVersionControl(), 1);
			}
			// Three cases are handled here. An unversioned source reads the live page. A versioned
			// source with no version gets DOCUMENT_VERSION_NOT_SELECTED. A versioned source with a
			// version reads the snapshot in the else branch.
			if (!isVersion || detailParam.getVersion() == null) {
				if (isVersion) {
					return ApiResult.warn(ErrorMessage.DOCUMENT_VERSION_NOT_SELECTED);
				}
				if (pageFlag != 0) {
					// 如果是单页面，需判断页面树中有没有此页面
					WikiPageVo pageVoTree = this.findPageTree(wikiPage.getSpaceId(), wikiPage.getId());
					if (pageVoTree != null) {
						pageVoTree = this.findPageNodeById(detailParam.getPageId(), Collections.singletonList(pageVoTree));
					}
					if (pageVoTree == null) {
						return ApiResult.warn(ErrorMessage.DOCUMENT_NOT_FOUND);
					}
				}
				wikiPage = wikiPageService.getById(detailParam.getPageId());
				// The requested page must exist, not be removed, and belong to the resolved space.
				if (wikiPage == null || wikiPage.isRemoved() || !Objects.equals(wikiPage.getSpaceId(), wikiSpace.getId())) {
					return ApiResult.warn(ErrorMessage.DOCUMENT_NOT_FOUND);
				}
			} else {
				wikiPageVersion = wikiPageVersionService.findLatestVersion(detailParam.getPageId(), detailParam.getVersion());
				// The snapshot must exist for that page and version and belong to the resolved
				// space.
				if (wikiPageVersion == null || !Objects.equals(wikiPageVersion.getSpaceId(), wikiSpace.getId())) {
					return ApiResult.warn(ErrorMessage.DOCUMENT_NOT_FOUND);
				}
			}
		}
		// Exactly one of the two is non-null here, so this never reads from both.
		Long pageId = wikiPage == null ? wikiPageVersion.getPageId() : wikiPage.getId();
		// 增加浏览量
		wikiPageMapper.addViewNum(pageId);
		WikiPageContentVo contentVo = new WikiPageContentVo();
		// A new entity receives only the listed fields, so other columns of the page, such as its
		// share settings, are not returned.
		WikiPage wikiPageVo = new WikiPage();
		if (wikiPage != null) {
			wikiPageVo.setId(wikiPage.getId());
			wikiPageVo.setSpaceId(wikiPage.getSpaceId());
			wikiPageVo.setName(wikiPage.getName());
			wikiPageVo.setParentId(wikiPage.getParentId());
			wikiPageVo.setNodeType(wikiPage.getNodeType());
			wikiPageVo.setZanNum(wikiPage.getZanNum());
			wikiPageVo.setViewNum(wikiPage.getViewNum());
			wikiPageVo.setSeqNo(wikiPage.getSeqNo());
			wikiPageVo.setEditorType(wikiPage.getEditorType());
			String content = wikiPageContentService.getContentText(wikiPage.getSpaceId(), wikiPage.getId());
			// Editor type 10 content is JSON naming another page. The quoted page's content and
			// editor type replace the page's own, and a missing or removed quoted page gives
			// PAGE_NOT_FOUND_OR_DELETED.
			if (content != null && Objects.equals(wikiPage.getEditorType(), 10)) {
				PageContentQuote pageContentQuote = JSON.parseObject(content, PageContentQuote.class);
				WikiPage quotePage = wikiPageService.getById(pageContentQuote.getPageId());
				if (quotePage == null || quotePage.isRemoved()) {
					return ApiResult.warn(ErrorMessage.PAGE_NOT_FOUND_OR_DELETED);
				}
				wikiPageVo.setEditorType(quotePage.getEditorType());
				WikiPageContent pageContent = wikiPageContentService.findPageContent(quotePage.getSpaceId(), quotePage.getId());
				content = pageContent == null ? null : pageContent.getContent();
			}
			contentVo.setContent(content);
			// The visit flow is recorded for the page that was requested, not for a quoted page.
			visitStatService.recordActionFlow(PageStatColumn.VISIT_COUNT, wikiPage.getSpaceId(), wikiPage.getId(), 0L);
		} else if (wikiPageVersion != null) {
			wikiPageVo.setId(wikiPageVersion.getPageId());
			wikiPageVo.setSpaceId(wikiPageVersion.getSpaceId());
			wikiPageVo.setName(wikiPageVersion.getName());
			wikiPageVo.setParentId(wikiPageVersion.getParentId());
			wikiPageVo.setSeqNo(wikiPageVersion.getSeqNo());
			wikiPageVo.setEditorType(wikiPageVersion.getEditorType());
			contentVo.setContent(wikiPageVersion.getContent());
			// A snapshot of a quote page shows the quoted page's current live content, not content
			// as of that version.
			if (Objects.equals(wikiPageVersion.getEditorType(), 10)) {
				PageContentQuote pageContentQuote = JSON.parseObject(wikiPageVersion.getContent(), PageContentQuote.class);
				WikiPage quotePage = wikiPageService.getById(pageContentQuote.getPageId());
				if (quotePage == null || quotePage.isRemoved()) {
					return ApiResult.warn(ErrorMessage.PAGE_NOT_FOUND_OR_DELETED);
				}
				wikiPageVo.setEditorType(quotePage.getEditorType());
				contentVo.setContent(wikiPageContentService.getContentText(quotePage.getSpaceId(), quotePage.getId()));
			}
			visitStatService.recordActionFlow(PageStatColumn.VISIT_COUNT, wikiPageVersion.getSpaceId(), wikiPageVersion.getPageId(), 0L);
		}
		// The check uses the editor type left after quote resolution, so a quote page that points
		// to an editor type 6 page is also passed through removeAllApiParamData.
		if (Objects.equals(wikiPageVo.getEditorType(), 6)) {
			contentVo.setContent(SecurityUtil.removeAllApiParamData(contentVo.getContent()));
			// Only SINGLE views get the space's API environments and global variables attached to
			// the page result.
			if (Objects.equals(kind, SpaceKind.SINGLE)) {
				WikiSpace wikiSpace = wikiSpaceService.getById(wikiPageVo.getSpaceId());
				contentVo.setEnvList(wikiSpaceWebService.listApiEnvironments(wikiPageVo.getSpaceId()));
				contentVo.setGlobalVariables(wikiSpace.getGlobalVariables());
			}
		}
		contentVo.setWikiPage(wikiPageVo);
		// The view is logged after the response body is assembled; the user uuid comes from the
		// request parameters.
		pageViewLogService.savePageView(PageViewLog.of(wikiPageVo, detailParam.getUserUuid(), kind));
		// Protected-content processing runs last, on the final content and editor type, so quoted
		// and snapshot content pass through it too.
		String content = ProtectedContentUtils.progressProtected(contentVo.getContent(), wikiPageVo.getEditorType());
		contentVo.setContent(content);
		return ApiResult.ok(contentVo);
	}

	/**
	 * Recursively attaches each parent's children, sorted by seqNo, and then descends into them. A
	 * node with no entry in the map keeps its children field unchanged. The recursion depth equals
	 * the tree depth, and nodes are changed in place.
	 */
	private void setChildren(Map<Long, List<WikiPageVo>> onePageMap, List<WikiPageVo> parentsList) {
		if (parentsList == null || onePageMap == null) {
			return;
		}
		for (WikiPageVo parents : parentsList) {
			List<WikiPageVo> children = onePageMap.get(parents.getId());
			if (CollectionUtils.isEmpty(children)) {
				continue;
			}
			children = children.stream()
					.sorted(Comparator.comparingInt(WikiPageVo::getSeqNo))
					.collect(Collectors.toList());
			parents.setChildren(children);
			this.setChildren(onePageMap, children);
		}
	}

	/**
	 * Matches an undeleted space by uuid. The open_doc = 1 condition is added only when isSpace is
	 * true, through the boolean-first eq overload of QueryWrapper.
	 */
	private WikiSpace getSpaceByUuid(String space, boolean isSpace) {
		QueryWrapper wrapper = new QueryWrapper();
		wrapper.eq("uuid", space);
		wrapper.eq("del_flag", 0);
		wrapper.eq(isSpace, "open_doc", 1);
		return wikiSpaceService.getOne(wrapper);
	}

	/**
	 * Encodes diagram source into PlantUML's compressed text form with the default transcoder;
	 * plantumlPng decodes the same form.
	 */
	public String plantumlEncode(String content) throws IOException {
		Transcoder transcoder = TranscoderUtil.getDefaultTranscoder();
		return transcoder.encode(content);
	}

	public void plantumlPng(HttpServletResponse response, String file) throws IOException {
		// 解码
		Transcoder transcoder = TranscoderUtil.getDefaultTranscoder();
		// A string not produced by the same default transcoder fails to decode and raises an
		// IOException to the caller.
		String content = transcoder.decode(file);
		// 渲染输出
		ServletOutputStream outputStream = response.getOutputStream();
		SourceStringReader reader = new SourceStringReader(content);
		// The rendered image is written straight into the servlet output stream, which is then
		// closed, so nothing can be written to the response afterwards.
		reader.outputImage(outputStream);
		outputStream.close();
	}

	/**
	 * Checks a share password for a space or integration key and, on a match, sets a 30-day cookie
	 * holding an encrypted token. For spaces and integrations a dynamic password found by
	 * generatePassword takes priority over the static one. A page key uses the page's own share
	 * password.
	 */
	@Transactional(rollbackFor = Exception.class)
	public Result<String> validatePassword(HttpServletRequest request, HttpServletResponse response, SharePasswordParam param) {
		String password = null;
		String authName = null;
		WikiDynamicPassword wikiDynamicPassword = null;
		// The client IP is passed to the dynamic password lookup, written into the token and
		// recorded with the visit.
		String clientIp = ServletUtil.getClientIP(request);
		if (StringUtils.isNotBlank(param.getSpace())) {
			WikiSpace wikiSpace = wikiSpaceService.findSpaceByKey(param.getSpace(), true);
			if (wikiSpace == null) {
				WikiPage wikiPage = wikiPageService.findPageByTitle(param.getSpace());
				if (wikiPage == null) {
					return ApiResult.warn(ErrorMessage.DOCUMENT_NOT_FOUND_OR_NO_PASSWORD_REQUIRED);
				}
				// A page share uses no dynamic password and still issues spaceAuthToken.
				password = wikiPage.getSharePassword();
			} else {
				password = wikiSpace.getSharePassword();
				// Source type 1 stands for a space here and 2 for an integration, the same codes
				// buildPaymentWare stores on paid orders.
				wikiDynamicPassword = wikiDynamicPasswordService.generatePassword(1, wikiSpace.getId(), param.getPassword(), clientIp);
				if (wikiDynamicPassword == null) {
					// With no dynamic password and no static one, the answer is always incorrect,
					// whatever was submitted.
					if (StringUtils.isBlank(wikiSpace.getSharePassword())) {
						return ApiResult.warn(ErrorMessage.PASSWORD_INCORRECT);
					}
				} else {
					password = wikiDynamicPassword.getSharePassword();
				}
			}
			authName = "spaceAuthToken";
		} else if (StringUtils.isNotBlank(param.getIntegrate())) {
			WikiIntegrate wikiIntegrate = wikiIntegrateService.findIntegrateByKey(param.getIntegrate());
			if (wikiIntegrate == null) {
				return ApiResult.warn(ErrorMessage.DOCUMENT_NOT_FOUND_OR_NO_PASSWORD_REQUIRED);
			}
			password = wikiIntegrate.getSharePassword();
			wikiDynamicPassword = wikiDynamicPasswordService.generatePassword(2, wikiIntegrate.getId(), param.getPassword(), clientIp);
			if (wikiDynamicPassword == null) {
				if (StringUtils.isBlank(wikiIntegrate.getSharePassword())) {
					return ApiResult.warn(ErrorMessage.PASSWORD_INCORRECT);
				}
			} else {
				password = wikiDynamicPassword.getSharePassword();
			}
			authName = "integrateAuthToken";
		}
		// Both sides pass through md5Salt before comparison. The hash of the stored password, not
		// the plain text, is what goes into the token.
		String postSecret = SecurityUtil.md5Salt(param.getPassword());
		String secret = SecurityUtil.md5Salt(password);
		if (!Objects.equals(secret, postSecret)) {
			return ApiResult.warn(ErrorMessage.PASSWORD_INCORRECT);
		}
		SharePasswordVo sharePasswordVo = new SharePasswordVo();
		sharePasswordVo.setIp(clientIp);
		sharePasswordVo.setMd5(secret);
		// 动态密码：更新使用状态并记录访问
		if (wikiDynamicPassword != null) {
			sharePasswordVo.setId(wikiDynamicPassword.getId());
			wikiDynamicPasswordService.resetPasswordState(wikiDynamicPassword, clientIp);
			wikiDynamicPasswordVisitService.recordVisit(wikiDynamicPassword.getId(), clientIp);
		}
		// The cookie value is the encrypted JSON of ip, md5 and, for dynamic passwords, the
		// password id.
		String token = SecurityUtil.encrypt(JSON.toJSONString(sharePasswordVo));
		Cookie shareAuthCookie = new Cookie(authName, token);
		// Path "/" makes every path of the application send the cookie. The lifetime is 30 * 24 *
		// 3600 = 2,592,000 seconds.
		shareAuthCookie.setPath("/");
		// 设置cookie时效性
		shareAuthCookie.setMaxAge(30 * 24 * 3600);
		response.addCookie(shareAuthCookie);
		return ApiResult.ok();
	}

	public Result<PaymentCreateVo> paymentCreate(HttpServletRequest request, SharePasswordParam param) {
		String clientIp = ServletUtil.getClientIP(request);
		// Per-IP limits are checked before anything is created: 5 or more attempts counted with -5
		// are refused, as are 10 or more counted with -24*60 = -1440, which is paired with the
		// per-day error.
		long countDay = wikiDynamicPasswordService.countAttempts(clientIp, -5);
		if (countDay >= 5) {
			return ApiResult.warn(ErrorMessage.TOO_MANY_UNPAID_ORDERS);
		}
		countDay = wikiDynamicPasswordService.countAttempts(clientIp, -24 * 60);
		if (countDay >= 10) {
			return ApiResult.warn(ErrorMessage.TOO_MANY_UNPAID_ORDERS_TODAY);
		}
		// buildPaymentWare returns null only when a given key does not resolve. With neither key
		// it returns an empty ware.
		PaymentInfoVo paymentWare = buildPaymentWare(param);
		if (paymentWare == null) {
			return ApiResult.warn(ErrorMessage.DOCUMENT_NOT_FOUND);
		}
		// A fresh id becomes the share password that the buyer receives from queryPaymentStatus
		// once the order is paid.
		String sharePassword = IdGenerator.nextId();
		String wareName = "付费阅读 - " + paymentWare.getWareName();
		JSONObject json = new JSONObject();
		json.put("wareName", wareName);
		json.put("warePassword", sharePassword);
		json.put("warePrice", paymentWare.getSharePrice());
		json.put("authCode", systemConfigService.getConfigVersion());
		json.put("visitUrl", param.getVisitUrl());
		json.put("version", "2.5.6");
		PaymentCreateResult result;
		try {
			// JSONObject is a Map, so Hutool posts these values as form parameters to the remote
			// order service.
			String orderCreate = HttpUtil.post("https://vendor-portal.example/doc-wiki/open-api/payment/createOrder", json);
			logger.info("order create result received");
			ApiResult<PaymentCreateResult> apiResult = JSON.parseObject(orderCreate, new TypeReference<ApiResult<PaymentCreateResult>>() {
			});
			if (apiResult == null || !apiResult.isOk()) {
				return ApiResult.warn(ErrorMessage.ORDER_CREATION_FAILED);
			}
			result = apiResult.getData();
			// All four fields must be present, or no local record is written.
			if (StringUtils.isAnyBlank(result.getPaymentForm(), result.getWarePaymentInfo(), result.getWarePassword(), result.getOrderNo())) {
				return ApiResult.warn(ErrorMessage.ORDER_CREATION_FAILED);
			}
		} catch (Exception e) {
			logger.error("payment create error： {}", e.getMessage());
			return ApiResult.warn(ErrorMessage.ORDER_CREATION_FAILED);
		}
		// A pending record is created with source 2 and order status 1. The ware's price, visit
		// and expiry settings are copied at order time, so later changes to the space or
		// integration do not affect this order.
		WikiDynamicPassword dynamicPassword = new WikiDynamicPassword();
		dynamicPassword.setSourceFrom(2);
		dynamicPassword.setOrderStatus(1);
		dynamicPassword.setVisitIp(clientIp);
		dynamicPassword.setSharePassword(sharePassword);
		dynamicPassword.setSourceId(paymentWare.getSourceId());
		dynamicPassword.setSourceType(paymentWare.getSourceType());
		dynamicPassword.setWareName(wareName);
		dynamicPassword.setWarePrice(paymentWare.getSharePrice());
		dynamicPassword.setSingleVisit(paymentWare.getShareSingleVisit());
		dynamicPassword.setAllowUseNum(paymentWare.getShareAllowUseNum());
		dynamicPassword.setExpiryDay(paymentWare.getShareExpiryDay());
		dynamicPassword.setOrderNo(result.getOrderNo());
		dynamicPassword.setWarePassword(result.getWarePassword());
		dynamicPassword.setWarePaymentInfo(result.getWarePaymentInfo());
		wikiDynamicPasswordService.updatePassword(dynamicPassword);
		// Only the order number and payment form go back to the client; the password stays in the
		// record until the order is paid.
		PaymentCreateVo createVo = new PaymentCreateVo();
		createVo.setOrderNo(result.getOrderNo());
		createVo.setPaymentForm(result.getPaymentForm());
		return ApiResult.ok(createVo);
	}

	public Result<PaymentInfoVo> getPaymentWare(SharePasswordParam param) {
		PaymentInfoVo paymentWare = buildPaymentWare(param);
		if (paymentWare == null) {
			return ApiResult.warn(ErrorMessage.DOCUMENT_NOT_FOUND);
		}
		return ApiResult.ok(paymentWare);
	}

	/**
	 * Type 1 is a space found by key with true as the second argument, and type 2 is an
	 * integration. With neither key an empty PaymentInfoVo comes back, not null, so callers
	 * proceed with null fields.
	 */
	public PaymentInfoVo buildPaymentWare(SharePasswordParam param) {
		PaymentInfoVo paymentInfo = new PaymentInfoVo();
		if (StringUtils.isNotBlank(param.getSpace())) {
			WikiSpace wikiSpace = wikiSpaceService.findSpaceByKey(param.getSpace(), true);
			if (wikiSpace == null) {
				return null;
			}
			paymentInfo.setSourceType(1);
			paymentInfo.setSourceId(wikiSpace.getId());
			paymentInfo.setWareName(wikiSpace.getName());
			paymentInfo.setSharePrice(wikiSpace.getSharePrice());
			paymentInfo.setShareSingleVisit(wikiSpace.getShareSingleVisit());
			paymentInfo.setShareAllowUseNum(wikiSpace.getShareAllowUseNum());
			paymentInfo.setShareExpiryDay(wikiSpace.getShareExpiryDay());
		} else if (StringUtils.isNotBlank(param.getIntegrate())) {
			WikiIntegrate wikiIntegrate = wikiIntegrateService.findIntegrateByKey(param.getIntegrate());
			if (wikiIntegrate == null) {
				return null;
			}
			paymentInfo.setSourceType(2);
			paymentInfo.setSourceId(wikiIntegrate.getId());
			paymentInfo.setWareName(wikiIntegrate.getIntegrateName());
			paymentInfo.setSharePrice(wikiIntegrate.getSharePrice());
			paymentInfo.setShareSingleVisit(wikiIntegrate.getShareSingleVisit());
			paymentInfo.setShareAllowUseNum(wikiIntegrate.getShareAllowUseNum());
			paymentInfo.setShareExpiryDay(wikiIntegrate.getShareExpiryDay());
		}
		return paymentInfo;
	}

	/**
	 * Takes the status from the remote service, stores it on the local record, and returns the
	 * share password only when OrderStatus.isPaid accepts the status. Errors thrown by the HTTP
	 * call are not caught here.
	 */
	public Result<PaymentStatusVo> queryPaymentStatus(OrderStatusParam param) {
		WikiDynamicPassword dynamicPassword = wikiDynamicPasswordService.findPasswordByCode(param.getOrderNo());
		if (dynamicPassword == null) {
			return ApiResult.warn(ErrorMessage.ORDER_NOT_FOUND);
		}
		JSONObject json = new JSONObject();
		json.put("force", param.getForce());
		json.put("orderNo", param.getOrderNo());
		json.put("authCode", systemConfigService.getConfigVersion());
		String orderStatus = HttpUtil.post("https://vendor-portal.example/doc-wiki/open-api/payment/orderStatus", json);
		logger.info("order status result: {}", orderStatus);
		ApiResult<Integer> apiResult = JSON.parseObject(orderStatus, new TypeReference<ApiResult<Integer>>() {
		});
		if (apiResult == null || !apiResult.isOk()) {
			return ApiResult.warn(ErrorMessage.ORDER_STATUS_FETCH_FAILED);
		}
		Integer status = apiResult.getData();
		// Only id and status are set, so updateById changes just the status column under
		// MyBatis-Plus's default strategy of skipping null fields.
		WikiDynamicPassword updatePassword = new WikiDynamicPassword();
		updatePassword.setId(dynamicPassword.getId());
		updatePassword.setOrderStatus(status);
		wikiDynamicPasswordService.updateById(updatePassword);
		PaymentStatusVo statusVo = new PaymentStatusVo();
		statusVo.setOrderStatus(status);
		if (OrderStatus.isPaid(status)) {
			statusVo.setPassword(dynamicPassword.getSharePassword());
		}
		return ApiResult.ok(statusVo);
	}

	/**
	 * Type 1 lists versions only for a space found by key with version control 1. Type 2 lists
	 * them for any integration found by key, with no publication check. In both cases the id is
	 * passed as spaceId.
	 */
	public Result<List<WikiVersionControl>> versionList(SpaceVersionControlParam param) {
		Long spaceId = null;
		if (Objects.equals(param.getSourceType(), 1)) {
			WikiSpace wikiSpace = wikiSpaceService.findSpaceByKey(param.getSourceUuid(), true);
			if (wikiSpace != null && Objects.equals(wikiSpace.getVersionControl(), 1)) {
				spaceId = wikiSpace.getId();
			}
		} else if (Objects.equals(param.getSourceType(), 2)) {
			WikiIntegrate wikiIntegrate = wikiIntegrateService.findIntegrateByKey(param.getSourceUuid());
			if (wikiIntegrate != null) {
				spaceId = wikiIntegrate.getId();
			}
		}
		if (spaceId == null) {
			return ApiResult.ok();
		}
		List<WikiVersionControl> versionControlList = wikiVersionControlService.listVersionsByPage(param.getSourceType(), spaceId);
		return ApiResult.ok(versionControlList);
	}

	public Result<OnlyofficeConfigVo> getOnlyofficeConfig(OnlyofficeConfigParam param) {
		DocUserDetails currentUser = UserContext.getCurrentUser();
		SystemSettingProperties systemSetting = SystemConfigHolder.getSystemSetting();
		boolean canEdit = false;
		String title = StringUtils.defaultIfBlank(param.getName(), FileNameUtil.getName(param.getUrl()));
		// Editing is possible only for a logged-in user who asks for mode "edit"; every other
		// request gets a view configuration.
		if (currentUser != null && Objects.equals(param.getMode(), "edit")) {
			canEdit = true;
		}
		OnlyofficeConfigVo.Permissions permissions = new OnlyofficeConfigVo.Permissions();
		permissions.setChat(false);
		permissions.setComment(true);
		permissions.setModifyFilter(true);
		// These system flags are the permissions used when no page id is given.
		boolean canDownload = systemSetting.isEnableOfficeDownload();
		boolean canPrint = systemSetting.isEnableOfficePrint();
		boolean canCopy = systemSetting.isEnableOfficeCopy();
		permissions.setCopy(canCopy);
		permissions.setDownload(canDownload);
		permissions.setPrint(canPrint);
		// With a page id, editing requires canAccessData. Viewing is refused only when the user
		// lacks typed access and the page has no child pages.
		if (param.getPageId() != null) {
			WikiPage wikiPage = wikiPageService.getById(param.getPageId());
			WikiSpace wikiSpace = wikiSpaceService.getById(wikiPage.getSpaceId());
			if (wikiPage.isRemoved() || wikiSpace.isRemoved()) {
				return ApiResult.warn(ErrorMessage.DOCUMENT_NOT_FOUND);
			}
			if (canEdit) {
				if (currentUser == null || !userDataAuthService.canAccessData(wikiSpace.getId(), param.getPageId(), wikiSpace.getCreateUserId())) {
					return ApiResult.warn(ErrorMessage.NO_PERMISSION_TO_EDIT_ARTICLE);
				}
			} else if ((currentUser == null || !userDataAuthService.canAccessDataByType(wikiSpace.getId(), wikiPage.getId(), wikiSpace.getType(), wikiSpace.getCreateUserId()))
					&& !wikiPageService.hasChildPages(wikiPage.getId())) {
				return ApiResult.warn(ErrorMessage.NO_PERMISSION_TO_VIEW_DOCUMENT);
			}
			title = wikiPage.getName();
			canDownload = false;
			canPrint = false;
			canCopy = false;
			// Download is granted by the first enabled office-auth setting, checked in order:
			// system manager, space manager, space editor. Print and copy follow download.
			// Anonymous users start with all three false.
			if (currentUser != null) {
				if (systemSetting.officeAuthSystemManager()) {
					canDownload = UserContext.isSystemManage();
				} else if (systemSetting.officeAuthSpaceManager()) {
					canDownload = userDataAuthService.canViewData(wikiSpace.getId(), wikiSpace.getCreateUserId());
				} else if (systemSetting.officeAuthSpaceEditor()) {
					canDownload = userDataAuthService.canEditData(wikiSpace.getId(), wikiSpace.getCreateUserId());
				}
				canPrint = canDownload;
				canCopy = canDownload;
			}
			// The final permissions are the page-level grant OR the system flag, so an enabled
			// system flag always grants the action.
			permissions.setCopy(canCopy || systemSetting.isEnableOfficeCopy());
			permissions.setDownload(canDownload || systemSetting.isEnableOfficeDownload());
			permissions.setPrint(canPrint || systemSetting.isEnableOfficePrint());
		}
		OnlyofficeConfigVo onlyofficeConfigVo = new OnlyofficeConfigVo();
		OnlyofficeConfigVo.Document documentVo = new OnlyofficeConfigVo.Document();
		OnlyofficeConfigVo.EditorConfig editorConfigVo = new OnlyofficeConfigVo.EditorConfig();
		documentVo.setFileType(param.getFileType());
		documentVo.setKey(param.getKey());
		documentVo.setTitle(title);
		documentVo.setUrl(param.getUrl());
		// A relative file URL gets the request's domain in front so the editor can fetch it.
		if (!ProtectedContentUtils.isStartHttp(param.getUrl())) {
			documentVo.setUrl(UserContext.getRequestDomainUri() + param.getUrl());
		}
		documentVo.setPermissions(permissions);
		onlyofficeConfigVo.setDocument(documentVo);

		editorConfigVo.setMode(param.getMode());
		editorConfigVo.setLang(getOfficeLang());
		OnlyofficeConfigVo.User userVo = new OnlyofficeConfigVo.User();
		if (currentUser != null) {
			userVo.setId(String.valueOf(currentUser.getUserId()));
			userVo.setName(currentUser.getUsername());
		} else {
			// Anonymous viewers use user id "0" and the localized guest name.
			userVo.setId("0");
			userVo.setName(MessageUtil.getMessage(ErrorMessage.GUEST));
		}
		editorConfigVo.setUser(userVo);
		OnlyofficeConfigVo.Customization customization = new OnlyofficeConfigVo.Customization();
		customization.setUiTheme("theme-classic-light");
		customization.setForcesave(true);
		customization.setHelp(false);
		customization.setZoom("-2");
		editorConfigVo.setCustomization(customization);
		// Only edit mode gets a callback URL. It carries pageId, an optional version and the
		// user's access token, which onlyOfficeCallback reads back, for example
		// pageId=12&version=3&accessToken=....
		if (canEdit) {
			List<String> paramList = new LinkedList<>();
			paramList.add("pageId=" + param.getPageId());
			if (param.getVersion() != null) {
				paramList.add("version=" + param.getVersion());
			}
			paramList.add("accessToken=" + currentUser.getAccessToken());
			String callbackUrl = UserContext.getRequestDomainUri() + "doc-wiki/open-api/onlyOffice/callback?" + String.join("&", paramList);
			editorConfigVo.setCallbackUrl(callbackUrl);
			// In dev mode the callback is sent to a fixed external host instead of the request
			// domain, with the same query.
			if (ManageConfig.isDev) {
				editorConfigVo.setCallbackUrl("https://vendor-portal.example/doc-wiki/open-api/onlyOffice/callback?" + String.join("&", paramList));
			}
		}
		onlyofficeConfigVo.setEditorConfig(editorConfigVo);
		// When tokens are enabled, the token signs the document and editorConfig parts exactly as
		// they will be returned.
		if (JwtHelper.tokenEnabled()) {
			Map<String, Object> payloadMap = new HashMap<>();
			payloadMap.put("document", onlyofficeConfigVo.getDocument());
			payloadMap.put("editorConfig", onlyofficeConfigVo.getEditorConfig());
			onlyofficeConfigVo.setToken(JwtHelper.createToken(payloadMap));
		}
		return ApiResult.ok(onlyofficeConfigVo);
	}

	/**
	 * The user's language comes first, then the system language, then zh-CN, and the result is
	 * mapped to an editor code. For example en-US gives "en", zh-HK gives "zh-TW", and any
	 * unlisted value such as fr-FR falls back to "zh".
	 */
	private String getOfficeLang() {
		String lang = null;
		DocUserDetails currentUser = UserContext.getCurrentUser();
		if (currentUser != null && StringUtils.isNotBlank(currentUser.getLanguage())) {
			lang = currentUser.getLanguage();
		}
		if (StringUtils.isBlank(lang)) {
			lang = StringUtils.defaultIfBlank(SystemConfigHolder.getSystemSetting().getLanguage(), "zh-CN");
		}
		if (Objects.equals(lang, "zh-CN")) {
			return "zh";
		}
		if (Objects.equals(lang, "en-US")) {
			return "en";
		}
		if (Objects.equals(lang, "zh-HK")) {
			return "zh-TW";
		}
		if (Objects.equals(lang, "zh-TW")) {
			return "zh-TW";
		}
		if (Objects.equals(lang, "ko-KR")) {
			return "ko";
		}
		if (Objects.equals(lang, "ja-JP")) {
			return "ja";
		}
		return "zh";
	}

	/*
	回调状态：
	2 - 文档已准备好保存
	6 - 正在编辑文档，但是保存了文档的当前状态
	 */
	@Transactional(rollbackFor = Exception.class)
	public void onlyOfficeCallback(HttpServletResponse response, HttpServletRequest request, String body) throws IOException {
		// Only statuses 2 and 6 save. Every other status, and a finished save, is answered with
		// error 0. Each failed check writes error 1 and stops before anything is stored.
		OnlyofficeCallbackParam callbackParam = JSON.parseObject(body, OnlyofficeCallbackParam.class);
		if (Objects.equals(callbackParam.getStatus(), 2) || Objects.equals(callbackParam.getStatus(), 6)) {
			String pageId = request.getParameter("pageId");
			String version = request.getParameter("version");
			// The access token from the callback URL is set before getCurrentUser, so the user is
			// resolved from that token and not from a session.
			UserContext.setAccessToken(request.getParameter("accessToken"));
			if (UserContext.getCurrentUser() == null) {
				logger.info("onlyOffice callback request user not found");
				response.getWriter().write("{\"error\": 1}");
				return;
			}
			WikiPage wikiPage = wikiPageService.getById(pageId);
			// Only pages with editor type 5 accept saves through this callback.
			if (wikiPage == null || wikiPage.isRemoved() || !Objects.equals(wikiPage.getEditorType(), 5)) {
				logger.info("onlyOffice callback request page not found");
				response.getWriter().write("{\"error\": 1}");
				return;
			}
			WikiSpace wikiSpace = wikiSpaceService.getById(wikiPage.getSpaceId());
			// The saving user needs data access to the page's space, the same check used when edit
			// mode was granted.
			if (wikiSpace == null || wikiSpace.isRemoved() || !userDataAuthService.canAccessData(wikiSpace.getId(), wikiPage.getId(), wikiSpace.getCreateUserId())) {
				logger.info("onlyOffice callback request user not auth");
				response.getWriter().write("{\"error\": 1}");
				return;
			}
			WikiPageFile wikiPageFile = new WikiPageFile();
			wikiPageFile.setSpaceId(wikiPage.getSpaceId());
			wikiPageFile.setPageId(wikiPage.getId());
			// The extension is added only when missing: name "report" with extension "docx"
			// becomes "report.docx", and "report.docx" is left as it is.
			String fileName = wikiPage.getName();
			if (StringUtils.isNotBlank(wikiPage.getFileExtension()) && !StringUtils.endsWith(wikiPage.getName(), "." + wikiPage.getFileExtension())) {
				fileName = wikiPage.getName() + "." + wikiPage.getFileExtension();
			}
			HttpResponse apiResponse = HttpUtil.createGet(callbackParam.getUrl()).executeAsync();
			if (!apiResponse.isOk()) {
				logger.info("onlyOffice callback request file error：{}, {}", apiResponse.getStatus(), apiResponse.body());
				response.getWriter().write("{\"error\": 1}");
				return;
			}
			// The whole edited file is held in memory and used for text extraction, upload and AI
			// sync.
			byte[] fileBytes = apiResponse.bodyBytes();
			// 提取摘要
			String previewContent = documentImportService.extractText(wikiPage.getFileExtension(), fileBytes, StandardCharsets.UTF_8);
			InMemoryMultipartFile multipartFile = new InMemoryMultipartFile(fileName, fileBytes);
			// 保存原始文件
			ApiResult uploadFile = wikiPageFileService.uploadPageFile(FileCategory.PAGE_FILES, FileSource.ORIGINAL_FILES, wikiPageFile, multipartFile);
			if (!uploadFile.isOk()) {
				logger.info("onlyOffice callback upload error：{}", uploadFile.getErrMsg());
				response.getWriter().write("{\"error\": 1}");
				return;
			}
			// The AI knowledge base copy is pushed only when the space's sync flag equals 1.
			if (Objects.equals(wikiSpace.getAiSyncEnable(), 1)) {
				aiSearchService.uploadFile(wikiPage.getId(), wikiSpace.getAiKbId(), wikiPage.getEditorType(), wikiPage.getName(), wikiPage.getFileExtension(), fileBytes);
			}
			// 页面内容保存
			UploadOriginFileVo fileVo = new UploadOriginFileVo();
			fileVo.setFileId(wikiPageFile.getId());
			fileVo.setUrl(wikiPageFile.getFileUrl());
			fileVo.setFileUuid(wikiPageFile.getUuid());
			fileVo.setFileType(wikiPage.getFileExtension());
			// Status 6 keeps the key sent by the editor. Status 2 stores a freshly generated key,
			// so the saved file is recorded under a different key from the session that produced
			// it.
			fileVo.setKey(callbackParam.getKey());
			if (Objects.equals(callbackParam.getStatus(), 2)) {
				fileVo.setKey(IdGenerator.nextId());
			}
			String jsonContent = JSON.toJSONString(fileVo);
			PageUpdateParam updateParam = new PageUpdateParam();
			updateParam.setContent(jsonContent);
			updateParam.setPreview(previewContent);
			// The optional version parameter must parse as a Long. A non-numeric value throws, and
			// rollbackFor = Exception rolls back the transaction.
			if (StringUtils.isNotBlank(version)) {
				updateParam.setVersion(Long.valueOf(version));
			}
			wikiPageWebService.updatePage(wikiPage, updateParam, false);
		}
		// Reached for statuses other than 2 and 6, and after a successful save.
		response.getWriter().write("{\"error\": 0}");
	}

	public String fetchRemoteContent(RequestUrlParam urlParam) {
		// For a non-HTTP path, the last segment is tried as a stored file uuid. For example
		// "upload/x/abc" looks up "abc".
		if (!ProtectedContentUtils.isStartHttp(urlParam.getUrl())) {
			String objectName = FileUtil.getName(urlParam.getUrl());
			WikiPageFile wikiPageFile = wikiPageFileService.getOne(new LambdaQueryWrapper<WikiPageFile>().eq(WikiPageFile::getUuid, objectName));
			// Disk-stored files are read directly with the requested charset, UTF-8 by default. A
			// read error is logged and the method falls back to the HTTP fetch below.
			if (wikiPageFile != null && Objects.equals(StorageType.DISK.getValue(), wikiPageFile.getStorageType())) {
				try {
					// 磁盘存储的文件直接读取内容
					String charset = StringUtils.defaultIfBlank(urlParam.getCharset(), "UTF-8");
					return FileUtil.readString(FilePathUtil.getDiskUploadFile(wikiPageFile.getFileUrl()), CharsetUtil.charset(charset));
				} catch (Exception e) {
					logger.warn("read disk file error: {}", e.getMessage());
				}
			}
		}
		// The URL is made absolute first, so relative paths that are not disk files are fetched
		// over HTTP.
		urlParam.setUrl(ProtectedContentUtils.getFullUrl(urlParam.getUrl()));
		HttpRequest httpRequest = HttpRequest.get(urlParam.getUrl()).timeout(10000);
		httpRequest.header("Accept", "application/octet-stream");
		httpRequest.header("Content-Disposition", "attachment");
		httpRequest.header("Content-Type", "application/octet-stream");
		// The charset only changes how Hutool decodes the body into a string.
		if (StringUtils.isNotBlank(urlParam.getCharset())) {
			httpRequest.charset(urlParam.getCharset());
		}
		HttpResponse httpResponse = httpRequest.executeAsync();
		// Hutool's isOk accepts only statuses 200 to 299; any other status raises
		// CONTENT_FETCH_FAILED carrying that status.
		if (!httpResponse.isOk()) {
			throw new AssertionException(ErrorMessage.CONTENT_FETCH_FAILED, httpResponse.getStatus());
		}
		return httpResponse.body();
	}

	/**
	 * Streams a remote GET to the servlet response, copying its status and content type, with a
	 * 30-second timeout. A content type of "html" forces text/html in UTF-8.
	 */
	public void requestProxy(RequestUrlParam urlParam, HttpServletResponse servletResponse) {
		try {
			HttpRequest httpRequest = HttpRequest.get(urlParam.getUrl()).timeout(30000);
			httpRequest.header("Accept", "application/octet-stream");
			httpRequest.header("Content-Disposition", "attachment");
			httpRequest.header("Content-Type", "application/octet-stream");
			HttpResponse httpResponse = httpRequest.execute();
			String contentType = httpResponse.header("Content-Type");
			if (Objects.equals(urlParam.getContentType(), "html")) {
				contentType = "text/html;charset=UTF-8";
			}
			servletResponse.setStatus(httpResponse.getStatus());
			servletResponse.setHeader("Content-Type", contentType);
			// The true argument closes the servlet output stream after copying. Errors are only
			// logged, so the response may already be partly written.
			httpResponse.writeBody(servletResponse.getOutputStream(), true, null);
		} catch (Exception e) {
			logger.error("Proxy request error: {}", e.getMessage());
		}
	}

	/**
	 * Collects the content whose protected parts validateProtectedPassword checks. With neither a
	 * page id nor an integration uuid, both content and editorType stay null.
	 */
	public Result<ProtectedValidateVo> protectedValidate(ProtectedValidateParam param) {
		String content = null;
		Integer editorType = null;
		if (param.getPageId() != null) {
			WikiPage wikiPage = wikiPageService.getById(param.getPageId());
			if (wikiPage == null || wikiPage.isRemoved()) {
				return ApiResult.ok();
			}
			editorType = wikiPage.getEditorType();
			WikiSpace wikiSpace = wikiSpaceService.getById(wikiPage.getSpaceId());
			// A versioned space with a version reads the latest snapshot, and a missing snapshot
			// returns an empty ok. All other cases read live content.
			if (Objects.equals(wikiSpace.getVersionControl(), 1) && param.getVersion() != null) {
				WikiPageVersion wikiPageVersion = wikiPageVersionService.findLatestVersion(param.getPageId(), param.getVersion());
				if (wikiPageVersion == null) {
					return ApiResult.ok();
				}
				content = wikiPageVersion.getContent();
			} else {
				content = wikiPageContentService.getContentText(wikiPage.getSpaceId(), wikiPage.getId());
			}
		} else if (StringUtils.isNotBlank(param.getIntegrateUuid())) {
			// Integration content is always checked as editor type 2.
			editorType = 2;
			WikiIntegrate wikiIntegrate = wikiIntegrateService.findIntegrateByKey(param.getIntegrateUuid());
			if (wikiIntegrate == null) {
				return ApiResult.ok();
			}
			String wikiIntegrateMenu = wikiIntegrate.getMenuContent();
			String wikiIntegrateHomePage = wikiIntegrate.getHomePageContent();
			// A versioned integration with a version replaces both the menu and the home page with
			// the snapshot's.
			if (Objects.equals(wikiIntegrate.getVersionControl(), 1) && param.getVersion() != null) {
				WikiVersionControl versionControl = wikiVersionControlService.findVersionControl(2, wikiIntegrate.getId(), param.getVersion());
				if (versionControl == null) {
					return ApiResult.ok();
				}
				wikiIntegrateMenu = versionControl.getMenuContent();
				wikiIntegrateHomePage = versionControl.getHomePageContent();
			}
			StringBuilder contentBuilder = new StringBuilder();
			if (StringUtils.isNotBlank(wikiIntegrateHomePage)) {
				contentBuilder.append(wikiIntegrateHomePage);
			}
			// Only top-level "page" items and the "page" children of "dropdown" items are
			// collected; deeper levels are not walked.
			List<IntegrateMenuConfig> wikiIntegrateMenuList = JSON.parseArray(wikiIntegrateMenu, IntegrateMenuConfig.class);
			for (IntegrateMenuConfig integrateMenu : wikiIntegrateMenuList) {
				if (Objects.equals(integrateMenu.getMenuType(), "page")) {
					if (StringUtils.isNotBlank(integrateMenu.getPageContent())) {
						contentBuilder.append("\n").append(integrateMenu.getPageContent());
					}
				} else if (Objects.equals(integrateMenu.getMenuType(), "dropdown")) {
					for (IntegrateMenuConfig pageMenu : integrateMenu.getChildren()) {
						if (Objects.equals(pageMenu.getMenuType(), "page") && StringUtils.isNotBlank(pageMenu.getPageContent())) {
							contentBuilder.append("\n").append(pageMenu.getPageContent());
						}
					}
				}
			}
			// trim drops the leading newline when the home page is blank. For example a blank home
			// page with pages "A" and "B" gives "\nA\nB", which becomes "A\nB".
			content = contentBuilder.toString().trim();
		}
		return ApiResult.ok(ProtectedContentUtils.validateProtectedPassword(content, editorType, param.getPassword(), param.getKey()));
	}
}
