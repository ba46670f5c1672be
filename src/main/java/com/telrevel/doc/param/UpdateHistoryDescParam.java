/*
 * Pairs a Long id with a String description; Lombok @Data supplies accessors.
 */
package com.telrevel.doc.param;

import lombok.Data;

/**
 * 文档历史版本描述备注更改参数
 */
@Data
public class UpdateHistoryDescParam {
	private Long id;
	private String description;
}
