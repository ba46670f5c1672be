/*
 * Lists, adds, edits and soft-deletes comments on wiki pages, reusing WikiPageWebService for the
 * live-space lookup and the page-view check. Comment rows are never removed: delFlag 0 marks a
 * visible comment and 1 a deleted one. Only the author may edit a comment; deleting is open to the
 * author or to anyone who passes canViewData on the page's space, and a deletion by someone other
 * than the author notifies the page's users. Creating a comment also records a comment statistic,
 * notifies page users and fires a webhook.
 */
package com.telrevel.doc.upload;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.telrevel.doc.commerce.WikiNotifyType;
import com.telrevel.doc.data.repository.manage.entity.UserInfo;
import com.telrevel.doc.data.repository.manage.entity.WikiPage;
import com.telrevel.doc.data.repository.manage.entity.WikiPageComment;
import com.telrevel.doc.data.repository.manage.entity.WikiSpace;
import com.telrevel.doc.enums.DocOperation;
import com.telrevel.doc.enums.ErrorMessage;
import com.telrevel.doc.enums.PageStatColumn;
import com.telrevel.doc.notify.WikiWebhookNotifier;
import com.telrevel.doc.service.UserDataAuthService;
import com.telrevel.doc.service.UserInfoService;
import com.telrevel.doc.service.UserMessageService;
import com.telrevel.doc.service.WikiPageCommentManager;
import com.telrevel.doc.service.WikiPageManager;
import com.telrevel.doc.service.WikiSpaceManager;
import com.telrevel.doc.service.WikiStatisticsActionFlowManager;
import com.telrevel.doc.user.DocUserDetails;
import com.telrevel.doc.user.UserContext;
import com.telrevel.doc.api.vo.PageCommentVo;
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
import org.springframework.transaction.annotation.Transactional;

/**
 * 页面评论
 */
@Service
public class PageCommentWebService {
	@Resource
	WikiPageCommentManager wikiPageCommentService;
	@Resource
	WikiPageManager wikiPageService;
	@Resource
	WikiSpaceManager wikiSpaceService;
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
	@Resource
	WikiPageWebService wikiPageWebService;

	/**
	 * 评论列表，需要有页面的查看权限
	 */
	public Result<List<PageCommentVo>> list(WikiPageComment pageComment) {
		// Read once up front because the mapping lambda below compares every comment's author with
		// this user.
		DocUserDetails currentUser = UserContext.getCurrentUser();
		WikiPage wikiPage = wikiPageService.getById(pageComment.getPageId());
		// A page that is in the recycle bin or purged is reported the same way as a missing page.
		if (wikiPage == null || wikiPage.isRemoved()) {
			return ApiResult.warn(ErrorMessage.PAGE_NOT_FOUND_OR_DELETED);
		}
		WikiSpace wikiSpace = wikiPageWebService.getLiveSpace(wikiPage.getSpaceId());
		// A deleted space and a missing view permission give the same warning.
		if (wikiSpace == null || !wikiPageWebService.canViewPage(wikiSpace, wikiPage)) {
			return ApiResult.warn(ErrorMessage.NO_PERMISSION_TO_VIEW_SPACE_COMMENTS);
		}
		// Only visible comments (delFlag 0), newest first by id.
		List<WikiPageComment> commentList = wikiPageCommentService.list(new LambdaQueryWrapper<WikiPageComment>()
				.eq(WikiPageComment::getPageId, wikiPage.getId())
				.eq(WikiPageComment::getDelFlag, 0)
				.orderByDesc(WikiPageComment::getId));
		// Collects distinct non-null author ids so users are fetched in one call, and skips the
		// call when there are none; three comments by users 7, 7 and 9 lead to one lookup for [7,
		// 9].
		Long[] userIds = commentList.stream().map(WikiPageComment::getCreateUserId).filter(Objects::nonNull).distinct().toArray(Long[]::new);
		Map<Long, UserInfo> userMap = userIds.length == 0 ? Collections.emptyMap() : userInfoService.mapUsersById(userIds);
		List<PageCommentVo> commentVos = commentList.stream().map(comment -> {
			PageCommentVo commentVo = new PageCommentVo(comment);
			// Authors missing from the user table keep an empty avatar instead of failing the
			// list.
			UserInfo userInfo = userMap.get(comment.getCreateUserId());
			if (userInfo != null) {
				commentVo.setAvatar(userInfo.getAvatar());
			}
			// canEdit is true only for the author; a space manager who may delete the comment
			// still sees canEdit false.
			commentVo.setCanEdit(Objects.equals(comment.getCreateUserId(), currentUser.getUserId()));
			return commentVo;
		}).collect(Collectors.toList());
		return ApiResult.ok(commentVos);
	}

	/**
	 * 删除评论：评论人或空间管理员可删除
	 */
	@Transactional(rollbackFor = Exception.class)
	public Result<Object> delete(Long id) {
		DocUserDetails currentUser = UserContext.getCurrentUser();
		WikiPageComment comment = wikiPageCommentService.getById(id);
		// An already deleted comment counts as not found, so a second delete returns a warning
		// instead of notifying again.
		if (comment == null || !Objects.equals(comment.getDelFlag(), 0)) {
			return ApiResult.warn(ErrorMessage.RECORD_NOT_FOUND);
		}
		WikiPage wikiPage = wikiPageService.getById(comment.getPageId());
		// When the page no longer exists the space stays null, and then only the author passes the
		// check below.
		WikiSpace wikiSpace = wikiPage == null ? null : wikiSpaceService.getById(wikiPage.getSpaceId());
		boolean isOwner = Objects.equals(comment.getCreateUserId(), currentUser.getUserId());
		// Non-authors need canViewData on the comment's space; without a resolvable space they are
		// always refused.
		if (!isOwner && (wikiSpace == null || !userDataAuthService.canViewData(wikiSpace.getId(), wikiSpace.getCreateUserId()))) {
			return ApiResult.warn(ErrorMessage.NO_PERMISSION_TO_DELETE_COMMENT);
		}
		// A fresh entity carrying just the id and the changed fields, so the soft delete writes
		// delFlag and the update audit columns without rewriting content or author.
		WikiPageComment updateComment = new WikiPageComment();
		updateComment.setId(comment.getId());
		updateComment.setDelFlag(1);
		updateComment.setUpdateTime(new Date());
		updateComment.setUpdateUserId(currentUser.getUserId());
		updateComment.setUpdateUserName(currentUser.getUsername());
		wikiPageCommentService.updateById(updateComment);
		// Page users are only told about deletions made by someone other than the author.
		if (wikiPage != null && !isOwner) {
			userMessageService.notifyWikiPageUsers(wikiPage, WikiNotifyType.WIKI_PAGE_COMMENT_DEL);
		}
		return ApiResult.ok();
	}

	/**
	 * 新增或修改评论，只能修改自己的评论
	 */
	@Transactional(rollbackFor = Exception.class)
	public Result<Object> update(WikiPageComment pageComment) {
		DocUserDetails currentUser = UserContext.getCurrentUser();
		// Blank content is rejected before any lookup, for both new comments and edits.
		if (StringUtils.isBlank(pageComment.getContent())) {
			return ApiResult.warn(ErrorMessage.COMMENT_CONTENT_EMPTY);
		}
		// A positive id means editing an existing comment; a null, zero or negative id falls
		// through to creating one.
		if (pageComment.getId() != null && pageComment.getId() > 0) {
			WikiPageComment dbComment = wikiPageCommentService.getById(pageComment.getId());
			// A missing comment and another user's comment get the same warning.
			if (dbComment == null || !Objects.equals(dbComment.getCreateUserId(), currentUser.getUserId())) {
				return ApiResult.warn(ErrorMessage.CAN_ONLY_EDIT_OWN_COMMENTS);
			}
			// Editing changes only the content and the update audit fields; it records no
			// statistic and sends no notification.
			WikiPageComment updateComment = new WikiPageComment();
			updateComment.setId(dbComment.getId());
			updateComment.setContent(pageComment.getContent());
			updateComment.setUpdateTime(new Date());
			updateComment.setUpdateUserId(currentUser.getUserId());
			updateComment.setUpdateUserName(currentUser.getUsername());
			wikiPageCommentService.updateById(updateComment);
			return ApiResult.ok();
		}
		// Creation path: the target page comes from pageId and must be live and viewable.
		WikiPage wikiPage = wikiPageService.getById(pageComment.getPageId());
		if (wikiPage == null || wikiPage.isRemoved()) {
			return ApiResult.warn(ErrorMessage.PAGE_NOT_FOUND_OR_DELETED);
		}
		WikiSpace wikiSpace = wikiPageWebService.getLiveSpace(wikiPage.getSpaceId());
		if (wikiSpace == null || !wikiPageWebService.canViewPage(wikiSpace, wikiPage)) {
			return ApiResult.warn(ErrorMessage.NO_PERMISSION_TO_COMMENT_ON_DOCUMENT);
		}
		WikiPageComment newComment = new WikiPageComment();
		// spaceId is copied from the page, not taken from the request, so the comment always
		// belongs to the page's own space.
		newComment.setSpaceId(wikiPage.getSpaceId());
		newComment.setPageId(wikiPage.getId());
		newComment.setContent(pageComment.getContent());
		// New comments start visible with delFlag 0.
		newComment.setDelFlag(0);
		newComment.setCreateTime(new Date());
		newComment.setCreateUserId(currentUser.getUserId());
		newComment.setCreateUserName(currentUser.getUsername());
		wikiPageCommentService.save(newComment);
		// The generated id is written back into the caller's object, the only way the new id
		// reaches the caller since the result carries no data.
		pageComment.setId(newComment.getId());
		// Statistic, page-user notification and webhook follow the save, so they only happen once
		// the row exists.
		visitStatService.recordActionFlow(PageStatColumn.COMMENT_NUM, wikiPage.getSpaceId(), wikiPage.getId(), currentUser.getUserId());
		userMessageService.notifyWikiPageUsers(wikiPage, WikiNotifyType.WIKI_PAGE_COMMENT);
		wikiWebhookNotifier.notify(DocOperation.COMMENT, currentUser, wikiSpace, wikiPage, UserContext.getRequestDomainUri());
		return ApiResult.ok();
	}
}
