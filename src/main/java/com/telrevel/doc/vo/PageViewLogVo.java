/*
 * Turns a page view log record into a view object whose setters return the object itself, so they
 * can be chained.
 */
package com.telrevel.doc.vo;

import com.telrevel.doc.data.repository.manage.entity.PageViewLog;
import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

import java.util.Date;

/**
 * 浏览日志VO
 *
 */
@Getter
@Setter
@Accessors(chain = true)
public class PageViewLogVo {
	private Date created;
	private Integer viewSource;
	private String viewUserId;
	private String viewUser;
	private Integer viewNum;
	private String pageName;

	/**
	 * Copies only the creation time, view source, and viewer id and name. viewNum and pageName
	 * stay null until a caller sets them.
	 */
	public static PageViewLogVo of(PageViewLog pageViewLog) {
		PageViewLogVo pageLogVo = new PageViewLogVo();
		pageLogVo.setCreated(pageViewLog.getCreated());
		pageLogVo.setViewSource(pageViewLog.getViewSource());
		pageLogVo.setViewUserId(pageViewLog.getViewUserId());
		pageLogVo.setViewUser(pageViewLog.getViewUser());
		return pageLogVo;
	}
}
