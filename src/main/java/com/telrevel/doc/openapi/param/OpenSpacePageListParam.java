/*
 * Splits one open-API request into two query objects: toWikiPage carries only the space ID, and
 * toPageListParam carries only the version.
 */
package com.telrevel.doc.openapi.param;

import com.telrevel.doc.data.repository.manage.entity.WikiPage;
import lombok.Data;
import lombok.EqualsAndHashCode;

@Data
@EqualsAndHashCode(callSuper = true)
public class OpenSpacePageListParam extends BaseOpenParam {
	private Long spaceId;
	/**
	 * 查询的版本
	 */
	private Long version;

	public WikiPage toWikiPage() {
		WikiPage wikiPage = new WikiPage();
		wikiPage.setSpaceId(spaceId);
		return wikiPage;
	}

	/**
	 * Neither converter copies the inherited BaseOpenParam fields.
	 */
	public PageListParam toPageListParam() {
		PageListParam pageListParam = new PageListParam();
		pageListParam.setVersion(version);
		return pageListParam;
	}
}
