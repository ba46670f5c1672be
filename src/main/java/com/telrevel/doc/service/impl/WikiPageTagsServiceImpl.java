/*
 * Keeps the link rows between pages and tags, where yn 1 marks an active link and 0 a cancelled
 * one. createPageTags checks the page, its space and the caller's access, then brings the page's
 * active links in line with a comma-separated tag list. The other methods read the links and the
 * tag table through WikiTagsMapper to filter valid tag ids, list a page's tags and test whether
 * tags are in use.
 */
package com.telrevel.doc.service.impl;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.core.conditions.update.LambdaUpdateWrapper;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;
import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;
import com.telrevel.doc.data.repository.manage.entity.WikiPage;
import com.telrevel.doc.data.repository.manage.entity.WikiPageTags;
import com.telrevel.doc.data.repository.manage.entity.WikiSpace;
import com.telrevel.doc.data.repository.manage.entity.WikiTags;
import com.telrevel.doc.data.repository.manage.mapper.WikiPageMapper;
import com.telrevel.doc.data.repository.manage.mapper.WikiPageTagsMapper;
import com.telrevel.doc.data.repository.manage.mapper.WikiTagsMapper;
import com.telrevel.doc.data.repository.manage.param.CreatePageTagParam;
import com.telrevel.doc.enums.ErrorMessage;
import com.telrevel.doc.service.UserDataAuthService;
import com.telrevel.doc.service.WikiPageTagsManager;
import com.telrevel.doc.service.WikiSpaceManager;
import com.telrevel.doc.user.DocUserDetails;
import com.telrevel.doc.user.UserContext;
import com.telrevel.doc.x.assertion.AssertionException;

import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.annotation.Resource;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * <p>
 * 空间页面标签中间关联表 服务实现类
 * </p>
 */
@Service
public class WikiPageTagsServiceImpl extends ServiceImpl<WikiPageTagsMapper, WikiPageTags> implements WikiPageTagsManager {

	@Resource
	WikiTagsMapper wikiTagsMapper;
	@Resource
	WikiPageMapper wikiPageMapper;
	/**
	 * Used to confirm that the page's space exists and to get the space creator for the access
	 * check.
	 */
	@Resource
	WikiSpaceManager wikiSpaceService;
	@Resource
	UserDataAuthService userDataAuthService;

	/**
	 * 以传入的标签为准：取消不再使用的标签，新增新的标签
	 */
	@Override
	@Transactional(rollbackFor = Exception.class)
	public void createPageTags(CreatePageTagParam param) {
		DocUserDetails currentUser = UserContext.getCurrentUser();
		WikiPage wikiPage = wikiPageMapper.selectById(param.getPageId());
		WikiSpace wikiSpace = wikiPage == null ? null : wikiSpaceService.getById(wikiPage.getSpaceId());
		// The space is looked up only when the page exists. A missing page, a missing space or a
		// removed page all end in the same not-found error, and the short-circuit avoids calling
		// isRemoved on null.
		if (wikiSpace == null || wikiPage.isRemoved()) {
			throw new AssertionException(ErrorMessage.DOCUMENT_NOT_FOUND_OR_DELETED);
		}
		if (!userDataAuthService.canAccessData(wikiSpace.getId(), wikiPage.getId(), wikiSpace.getCreateUserId())) {
			throw new AssertionException(ErrorMessage.NO_PERMISSION_TO_EDIT_ARTICLE);
		}
		// Parses the list leniently: blank pieces are dropped, non-numbers become 0, and values of
		// 0 or below are dropped. For example, " 3,abc,,3,-2,5" gives {3,5} in first-seen order. A
		// null string gives an empty set, which cancels every active tag.
		Set<Long> tagIds = Stream.of(StringUtils.defaultString(param.getTagIds()).split(","))
				.filter(StringUtils::isNotBlank)
				.map(x -> NumberUtils.toLong(x.trim()))
				.filter(x -> x > 0)
				.collect(Collectors.toCollection(LinkedHashSet::new));
		// Only active links count, so a cancelled link is not revived and re-adding its tag
		// inserts a fresh row.
		List<WikiPageTags> pageTags = this.list(new LambdaQueryWrapper<WikiPageTags>()
				.eq(WikiPageTags::getPageId, param.getPageId())
				.eq(WikiPageTags::getYn, 1));
		Set<Long> existTagIds = pageTags.stream().map(WikiPageTags::getTagId).collect(Collectors.toSet());
		// Cancels, by row id, each active link whose tag is not in the new set.
		List<Long> removeIds = pageTags.stream().filter(x -> !tagIds.contains(x.getTagId())).map(WikiPageTags::getId).collect(Collectors.toList());
		if (CollectionUtils.isNotEmpty(removeIds)) {
			LambdaUpdateWrapper<WikiPageTags> updateWrapper = new LambdaUpdateWrapper<>();
			updateWrapper.set(WikiPageTags::getYn, 0);
			updateWrapper.in(WikiPageTags::getId, removeIds);
			this.update(updateWrapper);
		}
		// Inserts only tags that are not already active. For example, existing {3,7} with new
		// {3,5} cancels 7 and inserts 5.
		for (Long tagId : tagIds) {
			if (existTagIds.contains(tagId)) {
				continue;
			}
			WikiPageTags pageTag = new WikiPageTags();
			pageTag.setSpaceId(wikiPage.getSpaceId());
			pageTag.setPageId(param.getPageId());
			pageTag.setTagId(tagId);
			pageTag.setYn(1);
			pageTag.setCreated(new Date());
			pageTag.setCreateUserId(currentUser.getUserId());
			pageTag.setCreateUser(currentUser.getUsername());
			this.save(pageTag);
		}
	}

	/**
	 * 过滤出有效的标签id
	 */
	@Override
	public List<Long> resolveTagIds(String spaceKey, String pageUrl, List<Long> tagIds) {
		if (CollectionUtils.isEmpty(tagIds)) {
			return Collections.emptyList();
		}
		// Keeps the ids whose tag row exists with yn 1. The result order follows the database
		// rather than the input.
		return wikiTagsMapper.selectList(new LambdaQueryWrapper<WikiTags>()
				.in(WikiTags::getId, tagIds)
				.eq(WikiTags::getYn, 1)
				.select(WikiTags::getId))
				.stream().map(WikiTags::getId).collect(Collectors.toList());
	}

	@Override
	public List<WikiTags> listTagsByPage(Long pageId, Long limit) {
		// distinct() merges repeated tag ids in case a page has more than one active link to the
		// same tag.
		List<Long> tagIds = this.list(new LambdaQueryWrapper<WikiPageTags>()
				.eq(WikiPageTags::getPageId, pageId)
				.eq(WikiPageTags::getYn, 1)
				.select(WikiPageTags::getTagId))
				.stream().map(WikiPageTags::getTagId).distinct().collect(Collectors.toList());
		if (tagIds.isEmpty()) {
			return Collections.emptyList();
		}
		LambdaQueryWrapper<WikiTags> queryWrapper = new LambdaQueryWrapper<WikiTags>()
				.in(WikiTags::getId, tagIds)
				.eq(WikiTags::getYn, 1)
				.orderByAsc(WikiTags::getSeqNo);
		// A positive limit caps the result through page 1 with no count query. A null or
		// non-positive limit returns every tag, still ordered by seqNo.
		if (limit != null && limit > 0) {
			return wikiTagsMapper.selectPage(Page.of(1, limit, false), queryWrapper).getRecords();
		}
		return wikiTagsMapper.selectList(queryWrapper);
	}

	@Override
	public boolean checkTagsUsed(Set<Long> tagIds) {
		if (CollectionUtils.isEmpty(tagIds)) {
			return false;
		}
		// True when any active link uses any of the ids; empty input gives false without a query.
		return this.count(new LambdaQueryWrapper<WikiPageTags>()
				.in(WikiPageTags::getTagId, tagIds)
				.eq(WikiPageTags::getYn, 1)) > 0;
	}
}
