/*
 * Maintains wiki pages and their tree. It moves a page under a new parent, and renames a page or
 * rolls it back while keeping its separate content row in step. It also looks pages up by uuid, by
 * share marker or by id, and assembles a space's pages into an ordered tree. Page rows go through
 * the inherited service methods and content rows through WikiPageContentMapper. Move, rename and
 * rollback each run in one transaction, so the page and content writes commit together. The lookup
 * queries match only delFlag 0 rows.
 */
package com.telrevel.doc.service.impl;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.core.conditions.update.LambdaUpdateWrapper;
import com.baomidou.mybatisplus.core.metadata.IPage;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;
import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;
import com.telrevel.doc.data.repository.manage.entity.WikiPage;
import com.telrevel.doc.data.repository.manage.entity.WikiPageContent;
import com.telrevel.doc.data.repository.manage.entity.WikiPageVersion;
import com.telrevel.doc.data.repository.manage.mapper.WikiPageContentMapper;
import com.telrevel.doc.data.repository.manage.mapper.WikiPageMapper;
import com.telrevel.doc.release.HtmlPreviewUtil;
import com.telrevel.doc.service.WikiPageManager;
import com.telrevel.doc.user.DocUserDetails;
import com.telrevel.doc.user.UserContext;
import com.telrevel.doc.util.SearchTokenizer;
import com.telrevel.doc.vo.PageTreeNode;

import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Resource;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * <p>
 * 页面表 服务实现类
 * </p>
 */
@Service
public class WikiPageServiceImpl extends ServiceImpl<WikiPageMapper, WikiPage> implements WikiPageManager {

	/**
	 * Writes the content, preview and search-token columns, which live in a row apart from the
	 * page row.
	 */
	@Resource
	WikiPageContentMapper wikiPageContentMapper;

	@Override
	@Transactional(rollbackFor = Exception.class)
	public void movePage(WikiPage wikiPage, Integer oldParentId, Integer newParentId) {
		// A null new parent means the root, stored as parent 0.
		Long newParent = newParentId == null ? 0L : newParentId.longValue();
		Integer lastSeq = baseMapper.getLastSeq(wikiPage.getSpaceId(), newParent);
		// Builds a fresh entity holding only id, parent and seq instead of writing back the passed
		// page.
		WikiPage updatePage = new WikiPage();
		updatePage.setId(wikiPage.getId());
		updatePage.setParentId(newParent);
		// Appends the page after the new parent's last child. For example, a last seq of 4 gives
		// seqNo 5, and a parent with no children (null) gives 1.
		updatePage.setSeqNo(Optional.ofNullable(lastSeq).orElse(0) + 1);
		this.updateById(updatePage);
		// Runs after the move so that the old parent's children no longer include this page; it is
		// skipped when no old parent is given.
		if (oldParentId != null) {
			baseMapper.updateChildrenSeq(wikiPage.getSpaceId(), oldParentId.longValue());
		}
	}

	@Override
	public boolean hasChildPages(Long pageId) {
		// Counts only live children, so deleted children do not make this true.
		return this.count(new LambdaQueryWrapper<WikiPage>()
				.eq(WikiPage::getParentId, pageId)
				.eq(WikiPage::getDelFlag, 0)) > 0;
	}

	@Override
	@Transactional(rollbackFor = Exception.class)
	public void rollbackPageVersion(WikiPageVersion wikiPageVersion, Integer departId, Integer userId) {
		// The current user must be present, since its id and name are read. The page takes the
		// version's name, and the content row with the same pageId takes the version's content,
		// preview and search tokens.
		DocUserDetails currentUser = UserContext.getCurrentUser();
		WikiPage updatePage = new WikiPage();
		updatePage.setId(wikiPageVersion.getPageId());
		updatePage.setName(wikiPageVersion.getName());
		updatePage.setUpdateTime(new Date());
		updatePage.setUpdateUserId(currentUser.getUserId());
		updatePage.setUpdateUserName(currentUser.getUsername());
		this.updateById(updatePage);
		LambdaUpdateWrapper<WikiPageContent> updateWrapper = new LambdaUpdateWrapper<>();
		updateWrapper.set(WikiPageContent::getContent, wikiPageVersion.getContent());
		updateWrapper.set(WikiPageContent::getPreview, wikiPageVersion.getPreview());
		updateWrapper.set(WikiPageContent::getSearchContent, wikiPageVersion.getSearchContent());
		updateWrapper.eq(WikiPageContent::getPageId, wikiPageVersion.getPageId());
		// The entity is null, so every written column comes from the set() calls on the wrapper.
		wikiPageContentMapper.update(null, updateWrapper);
	}

	@Override
	@Transactional(rollbackFor = Exception.class)
	public void renamePage(WikiPage wikiPage, String pageTitle) {
		DocUserDetails currentUser = UserContext.getCurrentUser();
		WikiPage updatePage = new WikiPage();
		updatePage.setId(wikiPage.getId());
		updatePage.setName(pageTitle);
		updatePage.setUpdateTime(new Date());
		updatePage.setUpdateUserId(currentUser.getUserId());
		updatePage.setUpdateUserName(currentUser.getUsername());
		this.updateById(updatePage);
		// 标题参与搜索分词，同步更新
		WikiPageContent pageContent = wikiPageContentMapper.selectOne(new LambdaQueryWrapper<WikiPageContent>()
				.select(WikiPageContent::getId, WikiPageContent::getPreview)
				.eq(WikiPageContent::getSpaceId, wikiPage.getSpaceId())
				.eq(WikiPageContent::getPageId, wikiPage.getId()));
		// When the page has no content row, only the page row is renamed.
		if (pageContent != null) {
			WikiPageContent updateContent = new WikiPageContent();
			updateContent.setId(pageContent.getId());
			// Rebuilds the tokens from the new title plus a preview derived from the stored
			// preview.
			updateContent.setSearchContent(SearchTokenizer.segmentForSearchTokens(pageTitle, HtmlPreviewUtil.buildPreview(pageContent.getPreview())));
			wikiPageContentMapper.updateById(updateContent);
		}
	}

	@Override
	public WikiPage findPageByPath(String pagePath) {
		if (StringUtils.isBlank(pagePath)) {
			return null;
		}
		// The path is matched against uuid. Passing false makes getOne return the first of several
		// matches instead of throwing.
		return this.getOne(new LambdaQueryWrapper<WikiPage>()
				.eq(WikiPage::getUuid, pagePath)
				.eq(WikiPage::getDelFlag, 0), false);
	}

	@Override
	public List<WikiPage> listPagesByPaths(List<String> pagePaths) {
		// Empty input returns early, so no query is built with an empty IN list.
		if (CollectionUtils.isEmpty(pagePaths)) {
			return Collections.emptyList();
		}
		return this.list(new LambdaQueryWrapper<WikiPage>()
				.in(WikiPage::getUuid, pagePaths)
				.eq(WikiPage::getDelFlag, 0));
	}

	/**
	 * 按分享标识查询单页分享的页面，未分享或分享已过期时返回null
	 */
	@Override
	public WikiPage findPageByTitle(String title) {
		if (StringUtils.isBlank(title)) {
			return null;
		}
		// Matches the value against uuid. The and() group keeps the OR enclosed, so the row must
		// be live and shared and have either no expiry or an expiry after now.
		return this.getOne(new LambdaQueryWrapper<WikiPage>()
				.eq(WikiPage::getUuid, title)
				.eq(WikiPage::getDelFlag, 0)
				.eq(WikiPage::getShareFlag, 1)
				.and(w -> w.isNull(WikiPage::getShareExpirationDate).or().gt(WikiPage::getShareExpirationDate, new Date())), false);
	}

	/**
	 * 未授权版本仅允许最早分享的一个页面
	 */
	@Override
	public Set<Long> listPageIds() {
		// Page 1 of size 1 with no count query, ordered by id ascending, so the result holds at
		// most the lowest-id live shared page.
		IPage<WikiPage> page = Page.of(1, 1, false);
		this.page(page, new LambdaQueryWrapper<WikiPage>()
				.eq(WikiPage::getDelFlag, 0)
				.eq(WikiPage::getShareFlag, 1)
				.select(WikiPage::getId)
				.orderByAsc(WikiPage::getId));
		if (CollectionUtils.isEmpty(page.getRecords())) {
			return Collections.emptySet();
		}
		// Yields a set of zero or one id.
		return page.getRecords().stream().map(WikiPage::getId).collect(Collectors.toSet());
	}

	@Override
	public List<PageTreeNode> listPageTreeNodes(Long spaceId) {
		// Selects only the columns that PageTreeNode uses.
		List<WikiPage> pageList = this.list(new LambdaQueryWrapper<WikiPage>()
				.eq(WikiPage::getSpaceId, spaceId)
				.eq(WikiPage::getDelFlag, 0)
				.select(WikiPage::getId, WikiPage::getParentId, WikiPage::getSeqNo, WikiPage::getShareFlag,
						WikiPage::getShareExpirationDate, WikiPage::getShareIncludeChildren));
		if (CollectionUtils.isEmpty(pageList)) {
			return Collections.emptyList();
		}
		// Groups nodes by parent, treating a null parent as root 0. For example, A (parent 0), B
		// (parent A) and C (null) put A and C under key 0 and B under key A.
		Map<Long, List<PageTreeNode>> parentMap = pageList.stream().map(PageTreeNode::new)
				.collect(Collectors.groupingBy(x -> Optional.ofNullable(x.getParentId()).orElse(0L)));
		return this.buildTree(parentMap, 0L);
	}

	/**
	 * Recursively attaches children starting from the given parent. Each sibling list is sorted in
	 * place by seqNo, with null seqNo last. A node whose parent id is not among the live pages in
	 * the map is never reached from root 0, so it is left out of the tree.
	 */
	private List<PageTreeNode> buildTree(Map<Long, List<PageTreeNode>> parentMap, Long parentId) {
		List<PageTreeNode> nodes = parentMap.get(parentId);
		if (CollectionUtils.isEmpty(nodes)) {
			return Collections.emptyList();
		}
		nodes.sort(Comparator.comparing(PageTreeNode::getSeqNo, Comparator.nullsLast(Integer::compareTo)));
		for (PageTreeNode node : nodes) {
			node.setChildren(this.buildTree(parentMap, node.getId()));
		}
		return nodes;
	}

	/**
	 * 页面key即页面ID（AI知识库中文档的ID）
	 */
	@Override
	public List<WikiPage> listPagesByKeys(List<String> pageKeys) {
		// Empty input returns early, before any IN query.
		if (CollectionUtils.isEmpty(pageKeys)) {
			return Collections.emptyList();
		}
		return this.list(new LambdaQueryWrapper<WikiPage>()
				.in(WikiPage::getId, pageKeys)
				.eq(WikiPage::getDelFlag, 0));
	}
}
