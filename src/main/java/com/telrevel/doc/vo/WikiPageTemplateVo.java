/*
 * Builds a flat template listing entry by copying identity, owner and timestamp fields from a page
 * record, the tag name from its template record, and a caller-computed ownership flag; Lombok
 * generates the accessors.
 */
package com.telrevel.doc.vo;

import com.telrevel.doc.data.repository.manage.entity.WikiPage;
import com.telrevel.doc.data.repository.manage.entity.WikiPageTemplate;
import lombok.Data;

import java.util.Date;

@Data
public class WikiPageTemplateVo {
	private Long id;
	private Long spaceId;
	private String name;
	private String tagName;
	private String createUserName;
	private Date updateTime;
	// 是否是我的模板
	private boolean isMyTemplate;

	/**
	 * Both records are dereferenced straight away, so neither may be null; the id is the page's
	 * id, not the template record's.
	 */
	public WikiPageTemplateVo(WikiPage wikiPage, WikiPageTemplate wikiPageTemplate, boolean isMyTemplate) {
		this.id = wikiPage.getId();
		this.name = wikiPage.getName();
		this.spaceId = wikiPage.getSpaceId();
		this.createUserName = wikiPage.getCreateUserName();
		this.updateTime = wikiPage.getUpdateTime();
		// 标签名称
		this.tagName = wikiPageTemplate.getTagName();
		this.isMyTemplate = isMyTemplate;
	}
}
