/*
 * Manages feedback comments left on shared wiki pages or on integrations: it lists, counts, adds,
 * deletes and hides them. Listing and counting limit rows to spaces the current user created or
 * can edit, taken from getAccessibleSpaces, together with the integrations returned by the
 * integrate service. Delete and hide check only the space stored on the comment. Adding enforces a
 * limit of 20 comments per space or integration per rolling hour. Hiding sets processStatus to 1,
 * and the count covers only rows whose processStatus is 0.
 */
package com.telrevel.doc.service.impl;

import cn.hutool.core.date.DateField;
import cn.hutool.core.date.DateTime;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;
import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;
import com.telrevel.doc.data.repository.manage.entity.WikiIntegrate;
import com.telrevel.doc.data.repository.manage.entity.WikiPage;
import com.telrevel.doc.data.repository.manage.entity.WikiShareComment;
import com.telrevel.doc.data.repository.manage.entity.WikiSpace;
import com.telrevel.doc.data.repository.manage.mapper.WikiShareCommentMapper;
import com.telrevel.doc.commerce.Roles;
import com.telrevel.doc.enums.ErrorMessage;
import com.telrevel.doc.x.assertion.AssertionException;
import com.telrevel.doc.x.result.ApiResult;
import com.telrevel.doc.x.result.Result;
import com.telrevel.doc.user.DocUserDetails;
import com.telrevel.doc.user.UserContext;

import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.annotation.Resource;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class WikiShareCommentServiceImpl extends ServiceImpl<WikiShareCommentMapper, WikiShareComment> implements com.telrevel.doc.service.WikiShareCommentManager {

	@Resource
	com.telrevel.doc.service.WikiPageManager wikiPageService;
	@Resource
	com.telrevel.doc.service.WikiSpaceManager wikiSpaceService;
	@Resource
	com.telrevel.doc.service.UserDataAuthService userDataAuthService;
	/**
	 * Supplies integrations keyed by uuid, which form the integration half of the visibility
	 * filter and are attached to each listed comment.
	 */
	@Resource
	com.telrevel.doc.service.WikiIntegrateManager wikiIntegrateService;

	@Override
	public Result<List<com.telrevel.doc.vo.ShareCommentVo>> listShareComments(WikiShareComment record, com.telrevel.doc.openapi.param.PageRequest<WikiShareComment> pageRequest) {
		// 只能操作自己的空间或者集成
		Map<Long, WikiSpace> spaceMap = getAccessibleSpaces(null);
		Map<String, WikiIntegrate> integrateMap = wikiIntegrateService.mapIntegratesByKey();
		// With neither accessible spaces nor integrations, an empty ok result is returned without
		// querying, since both IN conditions below would otherwise be switched off.
		if (spaceMap.isEmpty() && integrateMap.isEmpty()) {
			return ApiResult.ok();
		}
		LambdaQueryWrapper<WikiShareComment> wrapper = new QueryWrapper<WikiShareComment>().lambda();
		// Each IN is added only when its map is non-empty, so a user with spaces but no
		// integrations gets the space condition alone. The nested and() keeps this OR apart from
		// the equality filters added after it.
		wrapper.and(w -> w.in(MapUtils.isNotEmpty(spaceMap), WikiShareComment::getSpaceId, spaceMap.keySet()).or()
			.in(MapUtils.isNotEmpty(integrateMap), WikiShareComment::getIntegrateUuid, integrateMap.keySet()));
		// A null status or feedback type on the record means no filter on that column.
		wrapper.eq(record.getProcessStatus() != null, WikiShareComment::getProcessStatus, record.getProcessStatus());
		wrapper.eq(record.getFeedbackType() != null, WikiShareComment::getFeedbackType, record.getFeedbackType());
		wrapper.orderByDesc(WikiShareComment::getId);
		Page<WikiShareComment> page = pageRequest.toPage();
		// page() fills the records and the total into the same Page object, which is read below.
		this.page(page, wrapper);
		if (CollectionUtils.isEmpty(page.getRecords())) {
			return ApiResult.ok();
		}
		// 匹配page信息
		Set<Long> pageIds = page.getRecords().stream().map(WikiShareComment::getPageId).collect(Collectors.toSet());
		// Pages are loaded in one batch by distinct id; a comment whose page is not found gets a
		// null page in its view object.
		Map<Long, WikiPage> wikiPageMap = wikiPageService.listByIds(pageIds).stream().collect(Collectors.toMap(WikiPage::getId, Function.identity()));
		ApiResult<List<com.telrevel.doc.vo.ShareCommentVo>> result = ApiResult.ok(page.getRecords().stream()
			.map(i -> new com.telrevel.doc.vo.ShareCommentVo(i, integrateMap.get(i.getIntegrateUuid()), wikiPageMap.get(i.getPageId())))
			.collect(Collectors.toList()));
		// The total comes from the page query, not the list size, so callers see the full match
		// count across all pages.
		result.setTotal(page.getTotal());
		return result;
	}

	@Override
	public Result<Long> countShareComments(WikiShareComment record) {
		// 只能操作自己的空间或者集成
		Map<Long, WikiSpace> spaceMap = getAccessibleSpaces(null);
		Map<String, WikiIntegrate> integrateMap = wikiIntegrateService.mapIntegratesByKey();
		if (spaceMap.isEmpty() && integrateMap.isEmpty()) {
			return ApiResult.ok();
		}
		LambdaQueryWrapper<WikiShareComment> wrapper = new QueryWrapper<WikiShareComment>().lambda();
		wrapper.and(w -> w.in(MapUtils.isNotEmpty(spaceMap), WikiShareComment::getSpaceId, spaceMap.keySet()).or()
			.in(MapUtils.isNotEmpty(integrateMap), WikiShareComment::getIntegrateUuid, integrateMap.keySet()));
		// Only unprocessed comments (status 0) are counted; hideShareComment sets status 1, so
		// hidden comments drop out of this number.
		wrapper.eq(WikiShareComment::getProcessStatus, 0);
		return ApiResult.ok(this.count(wrapper));
	}

	@Transactional(rollbackFor = Exception.class)
	@Override
	public WikiShareComment addShareComment(WikiShareComment record) {
		// A comment needs either an integration uuid with a comment url, or a space id with a page
		// id. For example, a uuid without a url and with no page id fails with COMMENT_PAGE_EMPTY.
		if ((StringUtils.isBlank(record.getIntegrateUuid()) || StringUtils.isBlank(record.getCommentUrl()))
		&& (record.getSpaceId() == null || record.getPageId() == null)) {
			throw new AssertionException(ErrorMessage.COMMENT_PAGE_EMPTY);
		}
		if (record.getFeedbackType() == null) {
			throw new AssertionException(ErrorMessage.FEEDBACK_TYPE_EMPTY);
		}
		// 限制一小时内同一空间或集成的评论数
		LambdaQueryWrapper<WikiShareComment> wrapper = new LambdaQueryWrapper<>();
		// The space id takes precedence as the rate-limit scope when both are set. The check above
		// guarantees that one of these two branches applies.
		if (record.getSpaceId() != null) {
			wrapper.eq(WikiShareComment::getSpaceId, record.getSpaceId());
		} else if (StringUtils.isNotBlank(record.getIntegrateUuid())) {
			wrapper.eq(WikiShareComment::getIntegrateUuid, record.getIntegrateUuid());
		}
		wrapper.ge(WikiShareComment::getCreated, DateTime.now().offset(DateField.HOUR_OF_DAY, -1));
		long count = this.count(wrapper);
		// Counts rows created in the past hour; with 20 already there the new one is rejected, so
		// at most 20 are accepted per rolling hour.
		if (count >= 20) {
			throw new AssertionException(ErrorMessage.COMMENTS_TOO_FREQUENT);
		}
		// 截断过长的选中文本
		if (StringUtils.length(record.getSelectText()) > 1000) {
			record.setSelectText(record.getSelectText().substring(0, 1000));
		}
		// The creation time is set here because the hourly limit above filters on it.
		record.setCreated(new Date());
		this.save(record);
		return record;
	}

	@Override
	@Transactional(rollbackFor = Exception.class)
	public void deleteShareComment(Long id) {
		WikiShareComment comment = getById(id);
		if (comment == null) {
			throw new AssertionException(ErrorMessage.RECORD_NOT_FOUND);
		}
		// 只能操作自己的空间或者集成
		Map<Long, WikiSpace> spaceMap = getAccessibleSpaces(comment.getSpaceId());
		if (spaceMap.isEmpty()) {
			throw new AssertionException(ErrorMessage.NO_OPERATION_PERMISSION);
		}
		this.removeById(id);
	}

	@Override
	public void hideShareComment(Long id) {
		WikiShareComment comment = getById(id);
		if (comment == null) {
			throw new AssertionException(ErrorMessage.RECORD_NOT_FOUND);
		}
		// 只能操作自己的空间或者集成
		Map<Long, WikiSpace> spaceMap = getAccessibleSpaces(comment.getSpaceId());
		if (spaceMap.isEmpty()) {
			throw new AssertionException(ErrorMessage.NO_OPERATION_PERMISSION);
		}
		// Only id and status are set on a fresh entity, so updateById writes just the status
		// column under MyBatis-Plus's default of skipping null fields.
		WikiShareComment updateRecord = new WikiShareComment();
		updateRecord.setId(id);
		updateRecord.setProcessStatus(1);
		this.updateById(updateRecord);
	}

	/**
	 * Gathers the ids whose data-auth value falls in Roles.Role2.spaceEdit, then loads non-deleted
	 * spaces created by the current user or in that id list, optionally narrowed to one space id.
	 * The result is keyed by space id. When the id list is empty the IN is skipped and only the
	 * user's own spaces match.
	 */
	private Map<Long, WikiSpace> getAccessibleSpaces(Long spaceId) {
		DocUserDetails currentUser = UserContext.getCurrentUser();
		Map<Long, Integer> auth = userDataAuthService.mapDataAuthCounts();
		LinkedList<Long> spaceIdList = new LinkedList<>();
		auth.forEach((k,v) -> {
			if (Roles.Role2.spaceEdit.contains(v)) {
				spaceIdList.add(k);
			}
		});
		List<WikiSpace> list = wikiSpaceService.list(new LambdaQueryWrapper<WikiSpace>()
			.eq(WikiSpace::getDelFlag, 0)
			.eq(spaceId != null, WikiSpace::getId, spaceId)
			.and(w -> w.eq(WikiSpace::getCreateUserId, currentUser.getUserId()).or()
				.in(CollectionUtils.isNotEmpty(spaceIdList), WikiSpace::getId, spaceIdList)));
		return list.stream().collect(Collectors.toMap(WikiSpace::getId, Function.identity()));
	}
}
