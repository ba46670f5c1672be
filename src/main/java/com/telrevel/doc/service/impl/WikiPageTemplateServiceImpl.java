/*
 * Manages page templates, each keyed by the page it was made from, with yn 1 for active and 0 for
 * cancelled. Listing joins the templates a user can see with their live pages. Setting,
 * cancelling, reading and applying a template all find it through findTemplate, which looks up the
 * active template for a page ID. Changing or cancelling another user's template requires
 * UserContext.isSystemManage.
 */
package com.telrevel.doc.service.impl;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.core.conditions.update.LambdaUpdateWrapper;
import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;
import com.telrevel.doc.data.repository.manage.entity.WikiPage;
import com.telrevel.doc.data.repository.manage.entity.WikiPageTemplate;
import com.telrevel.doc.data.repository.manage.mapper.WikiPageTemplateMapper;
import com.telrevel.doc.enums.ErrorMessage;
import com.telrevel.doc.service.WikiPageManager;
import com.telrevel.doc.service.WikiPageTemplateManager;
import com.telrevel.doc.user.DocUserDetails;
import com.telrevel.doc.user.UserContext;
import com.telrevel.doc.vo.WikiPageTemplateVo;
import com.telrevel.doc.x.assertion.AssertionException;

import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.annotation.Resource;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Service;

/**
 * <p>
 * 页面模板表 服务实现类，模板以页面ID标识，模板内容即页面内容
 * </p>
 */
@Service
public class WikiPageTemplateServiceImpl extends ServiceImpl<WikiPageTemplateMapper, WikiPageTemplate> implements WikiPageTemplateManager {

	@Resource
	WikiPageManager wikiPageService;

	@Override
	public List<WikiPageTemplateVo> listTemplateOptions(WikiPageTemplate record) {
		DocUserDetails currentUser = UserContext.getCurrentUser();
		// Visible templates are the caller's own or shared ones (shareStatus 1). The space, tag
		// name and creator filters apply only when the record supplies them.
		List<WikiPageTemplate> templates = this.list(new LambdaQueryWrapper<WikiPageTemplate>()
				.eq(WikiPageTemplate::getYn, 1)
				.and(w -> w.eq(WikiPageTemplate::getCreateUserId, currentUser.getUserId()).or().eq(WikiPageTemplate::getShareStatus, 1))
				.eq(record.getSpaceId() != null, WikiPageTemplate::getSpaceId, record.getSpaceId())
				.eq(StringUtils.isNotBlank(record.getTagName()), WikiPageTemplate::getTagName, record.getTagName())
				.eq(record.getCreateUserId() != null, WikiPageTemplate::getCreateUserId, record.getCreateUserId()));
		if (templates.isEmpty()) {
			return Collections.emptyList();
		}
		List<Long> pageIds = templates.stream().map(WikiPageTemplate::getPageId).collect(Collectors.toList());
		// Loads the pages in one IN query, keyed by id; templates whose page is deleted or missing
		// are dropped by the filter below.
		Map<Long, WikiPage> pageMap = wikiPageService.list(new LambdaQueryWrapper<WikiPage>()
				.in(WikiPage::getId, pageIds)
				.eq(WikiPage::getDelFlag, 0))
				.stream().collect(Collectors.toMap(WikiPage::getId, Function.identity()));
		return templates.stream()
				.filter(x -> pageMap.containsKey(x.getPageId()))
				.map(x -> new WikiPageTemplateVo(pageMap.get(x.getPageId()), x, Objects.equals(x.getCreateUserId(), currentUser.getUserId())))
				.sorted(Comparator.comparing(WikiPageTemplateVo::getUpdateTime, Comparator.nullsLast(Comparator.reverseOrder())))
				.collect(Collectors.toList());
	}

	/**
	 * 将页面设置为模板，已是模板时更新模板信息
	 */
	@Override
	public WikiPageTemplate updateTemplate(WikiPageTemplate record) {
		DocUserDetails currentUser = UserContext.getCurrentUser();
		WikiPage wikiPage = wikiPageService.getById(record.getPageId());
		// Anyone may make a template from an existing, non-removed page, but only the owner or a
		// system manager may change an existing template.
		if (wikiPage == null || wikiPage.isRemoved()) {
			throw new AssertionException(ErrorMessage.DOCUMENT_NOT_FOUND_OR_DELETED);
		}
		WikiPageTemplate template = this.findTemplate(record.getPageId());
		// A fresh entity built from the page, so only tagName and shareStatus are taken from the
		// caller's record.
		WikiPageTemplate dbTemplate = new WikiPageTemplate();
		dbTemplate.setPageId(wikiPage.getId());
		dbTemplate.setSpaceId(wikiPage.getSpaceId());
		dbTemplate.setTagName(record.getTagName());
		dbTemplate.setShareStatus(record.getShareStatus());
		dbTemplate.setModified(new Date());
		dbTemplate.setModifyUserId(currentUser.getUserId());
		dbTemplate.setModifyUser(currentUser.getUsername());
		if (template == null) {
			// Creation fields are set only on insert, so an update keeps the original creator.
			dbTemplate.setYn(1);
			dbTemplate.setCreated(new Date());
			dbTemplate.setCreateUserId(currentUser.getUserId());
			dbTemplate.setCreateUser(currentUser.getUsername());
			this.save(dbTemplate);
		} else {
			if (!Objects.equals(template.getCreateUserId(), currentUser.getUserId()) && !UserContext.isSystemManage()) {
				throw new AssertionException(ErrorMessage.NO_PERMISSION_TO_OPERATE_RECORD);
			}
			dbTemplate.setId(template.getId());
			this.updateById(dbTemplate);
		}
		// The returned entity carries the id filled in by save, or the existing template's id.
		return dbTemplate;
	}

	/**
	 * 取消页面的模板设置，id为模板对应的页面ID
	 */
	@Override
	public void deleteTemplate(Long id) {
		DocUserDetails currentUser = UserContext.getCurrentUser();
		// A missing or already cancelled template gives TEMPLATE_NOT_FOUND, so a second delete
		// fails.
		WikiPageTemplate template = this.findTemplate(id);
		if (template == null) {
			throw new AssertionException(ErrorMessage.TEMPLATE_NOT_FOUND);
		}
		if (!Objects.equals(template.getCreateUserId(), currentUser.getUserId()) && !UserContext.isSystemManage()) {
			throw new AssertionException(ErrorMessage.NO_PERMISSION_TO_OPERATE_RECORD);
		}
		LambdaUpdateWrapper<WikiPageTemplate> updateWrapper = new LambdaUpdateWrapper<>();
		updateWrapper.set(WikiPageTemplate::getYn, 0);
		updateWrapper.set(WikiPageTemplate::getModified, new Date());
		updateWrapper.set(WikiPageTemplate::getModifyUserId, currentUser.getUserId());
		updateWrapper.set(WikiPageTemplate::getModifyUser, currentUser.getUsername());
		// Cancels only the template row and leaves the page itself untouched.
		updateWrapper.eq(WikiPageTemplate::getId, template.getId());
		this.update(updateWrapper);
	}

	/**
	 * 模板以页面ID标识，不是模板时返回null
	 */
	@Override
	public WikiPageTemplate getTemplateDetail(Long id) {
		return this.findTemplate(id);
	}

	@Override
	public void applyTemplate(Long id) {
		// Only checks that the page is an active template and throws when it is not; nothing is
		// copied here.
		if (this.findTemplate(id) == null) {
			throw new AssertionException(ErrorMessage.TEMPLATE_NOT_FOUND);
		}
	}

	private WikiPageTemplate findTemplate(Long pageId) {
		// Passing false makes getOne return the first of several active rows instead of throwing.
		return this.getOne(new LambdaQueryWrapper<WikiPageTemplate>()
				.eq(WikiPageTemplate::getPageId, pageId)
				.eq(WikiPageTemplate::getYn, 1), false);
	}
}
