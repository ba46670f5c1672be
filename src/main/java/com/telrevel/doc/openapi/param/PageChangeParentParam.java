/*
 * Names a document, its new parent, and a neighbouring sequence number that fixes its position.
 */
package com.telrevel.doc.openapi.param;

import lombok.Data;

@Data
public class PageChangeParentParam {
	// 文档ID
	private Long id;
	// 目标父级ID
	private Long parentId;
	// 目标位置前一个的序号，上下只能同时存在其中之一
	private Integer beforeSeq;
	// 目标位置后一个的序号，上下只能同时存在其中之一
	private Integer afterSeq;
}
