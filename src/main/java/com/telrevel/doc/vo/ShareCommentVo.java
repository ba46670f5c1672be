/*
 * Flattens a shared-page comment for display by combining a WikiShareComment with the names of its
 * integration and its page. The constructor copies the comment's own fields and reads each name
 * only when the related record is given. Setters return this so callers can chain further changes,
 * such as adding spaceName, which the constructor never fills.
 */
package com.telrevel.doc.vo;

import com.telrevel.doc.data.repository.manage.entity.WikiIntegrate;
import com.telrevel.doc.data.repository.manage.entity.WikiPage;
import com.telrevel.doc.data.repository.manage.entity.WikiShareComment;

import java.util.Date;

public class ShareCommentVo {
	private Long id;
	private Long spaceId;
	private String spaceName;
	private Long pageId;
	private String pageName;
	private String integrateName;
	private String selectText;
	private Integer feedbackType;
	private Integer processStatus;
	private String commentText;
	private String commentUrl;
	private Date created;

	/**
	 * wikiShareComment must not be null, because its getters run unguarded. The entity values are
	 * stored as references, not copies.
	 */
	public ShareCommentVo(WikiShareComment wikiShareComment, WikiIntegrate wikiIntegrate, WikiPage wikiPage) {
		this.id = wikiShareComment.getId();
		this.spaceId = wikiShareComment.getSpaceId();
		this.pageId = wikiShareComment.getPageId();
		this.commentUrl = wikiShareComment.getCommentUrl();
		this.selectText = wikiShareComment.getSelectText();
		this.feedbackType = wikiShareComment.getFeedbackType();
		this.commentText = wikiShareComment.getCommentText();
		this.created = wikiShareComment.getCreated();
		this.processStatus = wikiShareComment.getProcessStatus();
		// A missing integration is allowed and leaves integrateName null instead of failing.
		if(wikiIntegrate != null) {
			this.integrateName = wikiIntegrate.getIntegrateName();
		}
		// Likewise, a null page leaves pageName null while pageId still comes from the comment.
		if(wikiPage != null) {
			this.pageName = wikiPage.getName();
		}
	}

	public Long getId() {
		return id;
	}

	public Long getSpaceId() {
		return spaceId;
	}

	/**
	 * Only setSpaceName assigns this field, so it reads null on any object built by the
	 * constructor and not updated afterwards.
	 */
	public String getSpaceName() {
		return spaceName;
	}

	public Long getPageId() {
		return pageId;
	}

	public String getPageName() {
		return pageName;
	}

	public String getIntegrateName() {
		return integrateName;
	}

	public String getSelectText() {
		return selectText;
	}

	public Integer getFeedbackType() {
		return feedbackType;
	}

	public Integer getProcessStatus() {
		return processStatus;
	}

	public String getCommentText() {
		return commentText;
	}

	public String getCommentUrl() {
		return commentUrl;
	}

	/**
	 * Returns the stored Date reference itself, so changing the returned Date changes this object
	 * too.
	 */
	public Date getCreated() {
		return created;
	}

	/**
	 * Each setter returns this, so calls can be chained, for example new ShareCommentVo(c, i,
	 * p).setSpaceName(name).
	 */
	public ShareCommentVo setId(Long id) {
		this.id = id;
		return this;
	}

	public ShareCommentVo setSpaceId(Long spaceId) {
		this.spaceId = spaceId;
		return this;
	}

	public ShareCommentVo setSpaceName(String spaceName) {
		this.spaceName = spaceName;
		return this;
	}

	public ShareCommentVo setPageId(Long pageId) {
		this.pageId = pageId;
		return this;
	}

	public ShareCommentVo setPageName(String pageName) {
		this.pageName = pageName;
		return this;
	}

	public ShareCommentVo setIntegrateName(String integrateName) {
		this.integrateName = integrateName;
		return this;
	}

	public ShareCommentVo setSelectText(String selectText) {
		this.selectText = selectText;
		return this;
	}

	public ShareCommentVo setFeedbackType(Integer feedbackType) {
		this.feedbackType = feedbackType;
		return this;
	}

	public ShareCommentVo setProcessStatus(Integer processStatus) {
		this.processStatus = processStatus;
		return this;
	}

	public ShareCommentVo setCommentText(String commentText) {
		this.commentText = commentText;
		return this;
	}

	public ShareCommentVo setCommentUrl(String commentUrl) {
		this.commentUrl = commentUrl;
		return this;
	}

	/**
	 * Stores the given Date reference as it is, so later changes to that Date show up here.
	 */
	public ShareCommentVo setCreated(Date created) {
		this.created = created;
		return this;
	}
}
