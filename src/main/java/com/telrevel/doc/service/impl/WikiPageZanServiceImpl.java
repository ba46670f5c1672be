/*
 * Records page likes as rows per page and user, where yn 1 counts as an active like. addZan reuses
 * the caller's existing row for the page or inserts a new one. countZan counts the active rows for
 * a page.
 */
package com.telrevel.doc.service.impl;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;
import com.telrevel.doc.data.repository.manage.entity.WikiPageZan;
import com.telrevel.doc.data.repository.manage.mapper.WikiPageZanMapper;
import com.telrevel.doc.service.WikiPageZanManager;
import com.telrevel.doc.user.DocUserDetails;
import com.telrevel.doc.user.UserContext;

import java.util.Date;

import org.springframework.stereotype.Service;

/**
 * <p>
 * 页面赞表 服务实现类
 * </p>
 */
@Service
public class WikiPageZanServiceImpl extends ServiceImpl<WikiPageZanMapper, WikiPageZan> implements WikiPageZanManager {

	/**
	 * 当前用户点赞，已有记录时恢复为点赞状态
	 */
	@Override
	public void addZan(WikiPageZan wikiPageZan) {
		DocUserDetails currentUser = UserContext.getCurrentUser();
		// The match ignores yn, so a withdrawn like is turned back on instead of duplicated.
		// Passing false returns the first of several rows rather than throwing.
		WikiPageZan dbZan = this.getOne(new LambdaQueryWrapper<WikiPageZan>()
				.eq(WikiPageZan::getPageId, wikiPageZan.getPageId())
				.eq(WikiPageZan::getCreateUserId, currentUser.getUserId()), false);
		WikiPageZan saveZan = new WikiPageZan();
		saveZan.setSpaceId(wikiPageZan.getSpaceId());
		saveZan.setPageId(wikiPageZan.getPageId());
		saveZan.setYn(1);
		// createTime is reset to now even when an old row is reused.
		saveZan.setCreateTime(new Date());
		saveZan.setCreateUserId(currentUser.getUserId());
		saveZan.setCreateUserName(currentUser.getUsername());
		if (dbZan != null) {
			saveZan.setId(dbZan.getId());
		}
		this.saveOrUpdate(saveZan);
		// Copies the saved row's id back onto the caller's object.
		wikiPageZan.setId(saveZan.getId());
	}

	@Override
	public Integer countZan(Long pageId) {
		// toIntExact throws when the count exceeds the int range instead of wrapping.
		return Math.toIntExact(this.count(new LambdaQueryWrapper<WikiPageZan>()
				.eq(WikiPageZan::getPageId, pageId)
				.eq(WikiPageZan::getYn, 1)));
	}
}
