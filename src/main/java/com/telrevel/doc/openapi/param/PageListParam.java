/*
 * Filters for listing documents, where tagIds is one string rather than a list.
 */
package com.telrevel.doc.openapi.param;

import lombok.Data;

@Data
public class PageListParam {
	// 文档类型
	private Integer pageType;
	// 文档版本号
	private Long version;
	// 标签ID
	private String tagIds;
	// 文档名称
	private String name;
}
