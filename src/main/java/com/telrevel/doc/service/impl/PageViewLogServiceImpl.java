/*
 * Stores page view records and lists them for a wiki space or page, either row by row or summed
 * per viewer. Both listing methods call checkViewAuth first, which may fill in the space id on the
 * shared param, and only then call buildQuery. As a result, the space filter also applies when
 * only a page id was given. A non-null ApiResult from the check is returned as the response.
 */
package com.telrevel.doc.service.impl;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.baomidou.mybatisplus.core.metadata.IPage;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;
import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;
import com.telrevel.doc.data.repository.manage.entity.PageViewLog;
import com.telrevel.doc.data.repository.manage.entity.WikiPage;
import com.telrevel.doc.data.repository.manage.entity.WikiSpace;
import com.telrevel.doc.data.repository.manage.mapper.PageViewLogMapper;
import com.telrevel.doc.enums.ErrorMessage;
import com.telrevel.doc.openapi.param.PageRequest;
import com.telrevel.doc.openapi.param.PageViewLogListParam;
import com.telrevel.doc.service.PageViewLogService;
import com.telrevel.doc.service.UserDataAuthService;
import com.telrevel.doc.service.WikiPageManager;
import com.telrevel.doc.service.WikiSpaceManager;
import com.telrevel.doc.vo.PageViewLogVo;
import com.telrevel.doc.x.result.ApiResult;
import com.telrevel.doc.x.result.Result;

import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import javax.annotation.Resource;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Service;

/**
 * <p>
 * 页面浏览日志 服务实现类
 * </p>
 */
@Service
public class PageViewLogServiceImpl extends ServiceImpl<PageViewLogMapper, PageViewLog> implements PageViewLogService {
	@Resource
	WikiSpaceManager wikiSpaceService;
	@Resource
	WikiPageManager wikiPageService;
	@Resource
	UserDataAuthService userDataAuthService;

	@Override
	public Result<List<PageViewLogVo>> pageViewLogs(PageViewLogListParam param, PageRequest<PageViewLog> pageRequest) {
		ApiResult<List<PageViewLogVo>> checkResult = this.checkViewAuth(param);
		if (checkResult != null) {
			return checkResult;
		}
		Page<PageViewLog> page = pageRequest.toPage();
		// Newest records come first by id; this.page fills the page object in place.
		this.page(page, this.buildQuery(param).lambda().orderByDesc(PageViewLog::getId));
		// Page names are fetched in one query for the distinct, non-null page ids of this page
		// only, selecting just id and name. An empty page skips the query, and ids with no
		// matching page map to a null name.
		List<Long> pageIds = page.getRecords().stream().map(PageViewLog::getPageId).filter(Objects::nonNull).distinct().collect(Collectors.toList());
		Map<Long, String> pageNameMap = pageIds.isEmpty() ? Collections.emptyMap() : wikiPageService.list(new LambdaQueryWrapper<WikiPage>()
				.in(WikiPage::getId, pageIds)
				.select(WikiPage::getId, WikiPage::getName))
				.stream().collect(Collectors.toMap(WikiPage::getId, WikiPage::getName, (a, b) -> a));
		IPage<PageViewLogVo> voPage = page.convert(x -> PageViewLogVo.of(x).setPageName(pageNameMap.get(x.getPageId())));
		return ApiResult.ok(voPage);
	}

	@Override
	public void savePageView(PageViewLog pageViewLog) {
		// created is filled with the current time only when the caller left it empty.
		if (pageViewLog.getCreated() == null) {
			pageViewLog.setCreated(new Date());
		}
		this.save(pageViewLog);
	}

	/**
	 * 按浏览人汇总浏览次数
	 */
	@Override
	public Result<List<PageViewLogVo>> userViewList(PageViewLogListParam param, PageRequest<PageViewLog> pageRequest) {
		ApiResult<List<PageViewLogVo>> checkResult = this.checkViewAuth(param);
		if (checkResult != null) {
			return checkResult;
		}
		QueryWrapper<PageViewLog> queryWrapper = this.buildQuery(param);
		// 汇总行映射回实体：id 列承载浏览次数
		queryWrapper.select("view_user_id", "max(view_user) as view_user", "count(*) as id", "max(created) as created");
		// Gives one row per view_user_id; view_user and created are aggregated with max so each
		// group yields a single value.
		queryWrapper.groupBy("view_user_id");
		queryWrapper.orderByDesc("created");
		Page<PageViewLog> page = this.page(pageRequest.toPage(), queryWrapper);
		// viewNum reads the count carried in id; a null id becomes 0.
		IPage<PageViewLogVo> voPage = page.convert(x -> new PageViewLogVo()
				.setViewUserId(x.getViewUserId())
				.setViewUser(x.getViewUser())
				.setViewNum(x.getId() == null ? 0 : x.getId().intValue())
				.setCreated(x.getCreated()));
		return ApiResult.ok(voPage);
	}

	private QueryWrapper<PageViewLog> buildQuery(PageViewLogListParam param) {
		QueryWrapper<PageViewLog> queryWrapper = new QueryWrapper<>();
		// Each condition is added only when its value is present, so an empty param filters on
		// nothing; the time range includes both ends.
		queryWrapper.lambda()
				.eq(param.getSpaceId() != null, PageViewLog::getSpaceId, param.getSpaceId())
				.eq(param.getPageId() != null, PageViewLog::getPageId, param.getPageId())
				.eq(param.getViewSource() != null, PageViewLog::getViewSource, param.getViewSource())
				.eq(StringUtils.isNotBlank(param.getViewUserId()), PageViewLog::getViewUserId, param.getViewUserId())
				.ge(param.getStartTime() != null, PageViewLog::getCreated, param.getStartTime())
				.le(param.getEndTime() != null, PageViewLog::getCreated, param.getEndTime());
		return queryWrapper;
	}

	/**
	 * 页面的浏览日志需要页面编辑权限，空间的浏览日志需要空间编辑权限
	 */
	private ApiResult<List<PageViewLogVo>> checkViewAuth(PageViewLogListParam param) {
		// When only a page id is given, its space is looked up and written back into param, which
		// changes the later query as well; an unknown page leaves the space id null.
		if (param.getSpaceId() == null && param.getPageId() != null) {
			WikiPage wikiPage = wikiPageService.getById(param.getPageId());
			if (wikiPage != null) {
				param.setSpaceId(wikiPage.getSpaceId());
			}
		}
		WikiSpace wikiSpace = param.getSpaceId() == null ? null : wikiSpaceService.getById(param.getSpaceId());
		// A missing or removed space is reported as not found before any permission check, and so
		// is the case where no space can be resolved.
		if (wikiSpace == null || wikiSpace.isRemoved()) {
			return ApiResult.warn(ErrorMessage.PAGE_NOT_FOUND_OR_DELETED);
		}
		// With a page id, the check is canAccessData on that page; without one, it is canEditData
		// on the whole space.
		boolean canView = param.getPageId() != null
				? userDataAuthService.canAccessData(wikiSpace.getId(), param.getPageId(), wikiSpace.getCreateUserId())
				: userDataAuthService.canEditData(wikiSpace.getId(), wikiSpace.getCreateUserId());
		if (!canView) {
			return ApiResult.warn(ErrorMessage.NO_PERMISSION_TO_VIEW_RECORD);
		}
		// null means allowed; callers treat any other value as the response.
		return null;
	}
}
