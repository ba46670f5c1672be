/*
 * Carries a page id and a page number for a history list request; both are boxed and stay null
 * until set.
 */
package com.telrevel.doc.param;

import lombok.EqualsAndHashCode;
import lombok.ToString;

@EqualsAndHashCode
@ToString
public class PageHistoryListParam {
	private Long pageId;
	private Integer pageNum;
	
	public Long getPageId() {
		return pageId;
	}
	
	public Integer getPageNum() {
		return pageNum;
	}
	
	public void setPageId(Long pageId) {
		this.pageId = pageId;
	}
	
	public void setPageNum(Integer pageNum) {
		this.pageNum = pageNum;
	}
	
}
