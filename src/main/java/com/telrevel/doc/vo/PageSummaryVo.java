/*
 * Flattens a stored wiki page into a small summary object whose setters return the object itself,
 * so they can be chained.
 */
package com.telrevel.doc.vo;

import com.telrevel.doc.data.repository.manage.entity.WikiPage;
import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

import java.util.Date;

/**
 * 页面摘要VO
 *
 */
@Getter
@Setter
@Accessors(chain = true)
public class PageSummaryVo {
	private Long pageId;
	private Long spaceId;
	private String pageName;
	private String spaceName;
	private String createUserName;
	private Date createTime;

	/**
	 * Copies the page id, space id, name, creator name and creation time. spaceName is not set
	 * here and stays null until a caller fills it.
	 */
	public static PageSummaryVo of(WikiPage wikiPage) {
		PageSummaryVo pageSummaryVo = new PageSummaryVo();
		pageSummaryVo.setCreateTime(wikiPage.getCreateTime());
		pageSummaryVo.setSpaceId(wikiPage.getSpaceId());
		pageSummaryVo.setPageId(wikiPage.getId());
		pageSummaryVo.setPageName(wikiPage.getName());
		pageSummaryVo.setCreateUserName(wikiPage.getCreateUserName());
		return pageSummaryVo;
	}
}
