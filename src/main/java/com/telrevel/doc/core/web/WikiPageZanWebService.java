/*
 * Lists the likes on a wiki page and sets or toggles the current user's like, both only for users
 * who may view the page. update reads the caller's existing like row and works out the wanted
 * state. It changes at most one row and sends a notification when the state really changes. It
 * then recounts the likes, writes the count to the page's zanNum and returns it, all within one
 * transaction.
 */
package com.telrevel.doc.core.web;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.telrevel.doc.commerce.WikiNotifyType;
import com.telrevel.doc.data.repository.manage.entity.WikiPage;
import com.telrevel.doc.data.repository.manage.entity.WikiPageZan;
import com.telrevel.doc.enums.ErrorMessage;
import com.telrevel.doc.enums.PageStatColumn;
import com.telrevel.doc.service.UserMessageService;
import com.telrevel.doc.service.WikiPageManager;
import com.telrevel.doc.service.WikiPageZanManager;
import com.telrevel.doc.service.WikiStatisticsActionFlowManager;
import com.telrevel.doc.upload.WikiPageWebService;
import com.telrevel.doc.user.DocUserDetails;
import com.telrevel.doc.user.UserContext;
import com.telrevel.doc.x.result.ApiResult;
import com.telrevel.doc.x.result.Result;

import java.util.List;
import java.util.Objects;

import javax.annotation.Resource;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * 页面点赞
 */
@Service
public class WikiPageZanWebService {
	@Resource
	WikiPageZanManager wikiPageZanService;
	@Resource
	WikiPageManager wikiPageService;
	@Resource
	UserMessageService userMessageService;
	@Resource
	WikiStatisticsActionFlowManager visitStatService;
	@Resource
	WikiPageWebService wikiPageWebService;

	/**
	 * 页面的点赞列表
	 */
	public Result<List<WikiPageZan>> list(WikiPageZan query) {
		WikiPage wikiPage = wikiPageService.getById(query.getPageId());
		if (!wikiPageWebService.canViewPage(wikiPage)) {
			return ApiResult.warn(ErrorMessage.NO_PERMISSION_TO_GET_SPACE_LIKES);
		}
		// Only rows with yn 1 are returned, newest first.
		List<WikiPageZan> zanList = wikiPageZanService.list(new LambdaQueryWrapper<WikiPageZan>()
				.eq(WikiPageZan::getPageId, query.getPageId())
				.eq(WikiPageZan::getYn, 1)
				.orderByDesc(WikiPageZan::getCreateTime));
		return ApiResult.ok(zanList);
	}

	/**
	 * 点赞或取消点赞：yn为0时取消，为1时点赞，未传时切换当前状态
	 */
	@Transactional(rollbackFor = Exception.class)
	public Result<Object> update(WikiPageZan wikiPageZan) {
		// The current user's id identifies which like row belongs to the caller.
		DocUserDetails currentUser = UserContext.getCurrentUser();
		WikiPage wikiPage = wikiPageService.getById(wikiPageZan.getPageId());
		if (!wikiPageWebService.canViewPage(wikiPage)) {
			return ApiResult.warn(ErrorMessage.NO_PERMISSION_TO_LIKE_SPACE);
		}
		// getOne with false returns the first match instead of throwing when several rows exist
		// for this user and page.
		WikiPageZan myZan = wikiPageZanService.getOne(new LambdaQueryWrapper<WikiPageZan>()
				.eq(WikiPageZan::getPageId, wikiPage.getId())
				.eq(WikiPageZan::getCreateUserId, currentUser.getUserId()), false);
		// Counts as liked only when a row exists and its yn is 1.
		boolean liked = myZan != null && Objects.equals(myZan.getYn(), 1);
		// An explicit yn wins; otherwise the state toggles, so liked gives 0 and not liked gives
		// 1.
		Integer yn = wikiPageZan.getYn() != null ? wikiPageZan.getYn() : (liked ? 0 : 1);
		// A request that matches the current state changes nothing and goes straight to the
		// recount. Examples are yn 0 when not liked, or yn 1 when already liked.
		if (Objects.equals(yn, 0)) {
			if (liked) {
				// A cancel updates only yn on the existing row, leaving the row in place.
				WikiPageZan cancelZan = new WikiPageZan();
				cancelZan.setId(myZan.getId());
				cancelZan.setYn(0);
				wikiPageZanService.updateById(cancelZan);
				userMessageService.notifyWikiPageUsers(wikiPage, WikiNotifyType.WIKI_PAGE_ZAN_CANCEL);
			}
		} else if (!liked) {
			// The space id is copied from the page before the request object is saved. The new
			// like is also recorded as a ZAN_NUM action and notified.
			wikiPageZan.setSpaceId(wikiPage.getSpaceId());
			wikiPageZanService.addZan(wikiPageZan);
			visitStatService.recordActionFlow(PageStatColumn.ZAN_NUM, wikiPage.getSpaceId(), wikiPage.getId(), currentUser.getUserId());
			userMessageService.notifyWikiPageUsers(wikiPage, WikiNotifyType.WIKI_PAGE_ZAN);
		}
		// The count is recomputed from the table rather than incremented, so zanNum matches the
		// rows even after repeated or concurrent requests.
		Integer zanNum = wikiPageZanService.countZan(wikiPage.getId());
		WikiPage updatePage = new WikiPage();
		updatePage.setId(wikiPage.getId());
		updatePage.setZanNum(zanNum);
		wikiPageService.updateById(updatePage);
		return ApiResult.ok(zanNum);
	}
}
