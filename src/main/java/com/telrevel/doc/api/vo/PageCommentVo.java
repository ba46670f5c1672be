/*
 * Turns a stored page comment into its view. It copies ids, content and author, and renders the
 * creation time as a string in a format looked up through MessageUtil.
 */
package com.telrevel.doc.api.vo;

import cn.hutool.core.date.DateField;
import cn.hutool.core.date.DateTime;

import com.telrevel.doc.data.repository.manage.entity.WikiPageComment;
import com.telrevel.doc.enums.ErrorMessage;
import com.telrevel.doc.release.MessageUtil;

import lombok.Data;

import java.io.Serializable;
import java.util.Objects;

/**
 * 页面评论VO
 */
@Data
public class PageCommentVo implements Serializable {
	private static final long serialVersionUID = 1L;

	private Long id;
	private Long pageId;
	private String content;
	private String avatar;
	private Long createUserId;
	private String createUserName;
	private String createTime;
	// 是否可编辑（自己的评论）
	private boolean canEdit;

	/**
	 * Avatar and canEdit are not set here. The time format follows PageHistoryVo.
	 */
	public PageCommentVo(WikiPageComment pageComment) {
		this.id = pageComment.getId();
		this.pageId = pageComment.getPageId();
		this.content = pageComment.getContent();
		this.createUserId = pageComment.getCreateUserId();
		this.createUserName = pageComment.getCreateUserName();
		// A null creation time leaves createTime null.
		if (pageComment.getCreateTime() != null) {
			DateTime dateTime = DateTime.of(pageComment.getCreateTime());
			// 当年的评论省略年份
			if (Objects.equals(dateTime.getField(DateField.YEAR), DateTime.now().getField(DateField.YEAR))) {
				this.createTime = dateTime.toString(MessageUtil.getDateFormat(ErrorMessage.DATE_FORMAT_MM_DD_HH_MM));
			} else {
				this.createTime = dateTime.toString(MessageUtil.getDateFormat(ErrorMessage.DATE_FORMAT_YYYY_MM_DD_HH_MM));
			}
		}
	}
}
