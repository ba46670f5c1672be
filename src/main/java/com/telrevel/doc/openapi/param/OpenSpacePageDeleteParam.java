/*
 * Carries the page id, space id and delete flag of an open-API delete request, and
 * toPageDeleteParam copies the three values one to one into a newly created PageDeleteParam.
 */
package com.telrevel.doc.openapi.param;

import lombok.Data;
import lombok.EqualsAndHashCode;

@Data
@EqualsAndHashCode(callSuper = true)
public class OpenSpacePageDeleteParam extends OpenBaseParam {
	/**
	 * 文档ID
	 */
	private Long pageId;
	/**
	 * 空间ID
	 */
	private Long spaceId;
	/**
	 * 删除标记
	 */
	private Integer delFlag;

	public PageDeleteParam toPageDeleteParam() {
		PageDeleteParam pageDeleteParam = new PageDeleteParam();
		pageDeleteParam.setPageId(this.pageId);
		pageDeleteParam.setDelFlag(this.delFlag);
		pageDeleteParam.setSpaceId(this.spaceId);
		return pageDeleteParam;
	}

}
