/*
 * Builds a serializable view of one page history entry from a stored WikiPageHistory, copying its
 * id, name, description and creator fields and turning its creation time into display text whose
 * pattern depends on the year.
 */
package com.telrevel.doc.api.vo;

import cn.hutool.core.date.DateField;
import cn.hutool.core.date.DateTime;

import com.telrevel.doc.data.repository.manage.entity.WikiPageHistory;
import com.telrevel.doc.enums.ErrorMessage;
import com.telrevel.doc.release.MessageUtil;
import lombok.Data;

import java.io.Serializable;
import java.util.Objects;

@Data
public class PageHistoryVo implements Serializable {
	private Long id;
	private Long pageId;
	private String name;
	private String description;
	private String avatar;
	private Long createUserId;
	private String createUserName;
	/**
	 * Holds already formatted text, not a date value, so clients show it as given.
	 */
	private String createTime;
	
	public PageHistoryVo(WikiPageHistory wikiPageHistory) {
		this.id = wikiPageHistory.getId();
		this.name = wikiPageHistory.getName();
		this.description = wikiPageHistory.getDescription();
		this.createUserId = wikiPageHistory.getCreateUserId();
		this.createUserName = wikiPageHistory.getCreateUserName();
		// Wrapping the stored time in a DateTime lets its year be compared with the current year.
		DateTime dateTime = DateTime.of(wikiPageHistory.getCreateTime());
		// Entries from the current year omit the year in the displayed time
		if (Objects.equals(dateTime.getField(DateField.YEAR), DateTime.now().getField(DateField.YEAR))) {
			// Both patterns are looked up by key through MessageUtil, so the actual format text is
			// decided there.
			this.createTime = dateTime.toString(MessageUtil.getDateFormat(ErrorMessage.DATE_FORMAT_MM_DD_HH_MM));
		} else {
			this.createTime = dateTime.toString(MessageUtil.getDateFormat(ErrorMessage.DATE_FORMAT_YYYY_MM_DD_HH_MM));
		}
	}
}
