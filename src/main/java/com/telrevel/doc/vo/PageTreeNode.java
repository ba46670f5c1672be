/*
 * Wraps one stored page as a node of a page tree, keeping only its place in the tree and its
 * sharing settings.
 */
package com.telrevel.doc.vo;

import com.telrevel.doc.data.repository.manage.entity.WikiPage;
import lombok.Data;

import java.util.Date;
import java.util.List;

/**
 * 页面树
 *
 */
@Data
public class PageTreeNode {
	private Long id;
	private Long parentId;
	private Integer seqNo;
	private Integer shareFlag;
	private Date shareExpirationDate;
	private Integer shareIncludeChildren;
	// 子节点
	private List<PageTreeNode> children;

	/**
	 * Copies the page's ids, order and share fields. children is left null, so whatever assembles
	 * the tree must set it.
	 */
	public PageTreeNode(WikiPage page) {
		this.id = page.getId();
		this.parentId = page.getParentId();
		this.seqNo = page.getSeqNo();
		this.shareFlag = page.getShareFlag();
		this.shareExpirationDate = page.getShareExpirationDate();
		this.shareIncludeChildren = page.getShareIncludeChildren();
	}
}
