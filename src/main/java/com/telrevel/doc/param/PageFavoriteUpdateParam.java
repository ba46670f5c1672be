/*
 * Carries a favorite update for one page: the page id and an Integer favorite value, both null
 * until set.
 */
package com.telrevel.doc.param;

import lombok.EqualsAndHashCode;
import lombok.ToString;

@EqualsAndHashCode
@ToString
public class PageFavoriteUpdateParam {
	private Long pageId;
	private Integer favorite;

	public Long getPageId() {
		return pageId;
	}

	public Integer getFavorite() {
		return favorite;
	}

	public void setPageId(Long pageId) {
		this.pageId = pageId;
	}

	public void setFavorite(Integer favorite) {
		this.favorite = favorite;
	}

}
