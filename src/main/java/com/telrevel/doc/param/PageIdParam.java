/*
 * Wraps a single nullable page id, with Lombok-generated equals, hashCode and toString.
 */
package com.telrevel.doc.param;

import lombok.EqualsAndHashCode;
import lombok.ToString;

@EqualsAndHashCode
@ToString
public class PageIdParam {
	private Long pageId;
	
	public Long getPageId() {
		return pageId;
	}
	
	public void setPageId(Long pageId) {
		this.pageId = pageId;
	}
	
	
}
