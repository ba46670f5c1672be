/*
 * Identifies a document by ID, space and version, and fromEdit defaults to false.
 */
package com.telrevel.doc.openapi.param;

import lombok.Data;

@Data
public class PageDetailParam {
	// 文档ID
	private Long id;
	// 空间ID
	private Long spaceId;
	// 文档版本号
	private Long version;
	// 是否编辑页面
	private boolean fromEdit;
}
