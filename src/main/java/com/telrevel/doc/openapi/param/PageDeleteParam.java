package com.telrevel.doc.openapi.param;

import lombok.Data;

/**
 * Sets a page's delete state within a space.
 */
@Data
public class PageDeleteParam {
	// 文档ID
	private Long pageId;
	// 删除状态：2正常 9删除
	private Integer delFlag;
	// 文档版本号
	private Long version;
	// 空间ID
	private Long spaceId;
}
