/*
 * Lombok @Data holder bundling old content, its editorType and source with spaceId, pageId and
 * integrateId.
 */
package com.telrevel.doc.param;

import lombok.Data;

/**
 * 解析老数据的参数
 */
@Data
public class AnalysisPastDataParam {
	/**
	 * 老的数据内容
	 */
	private String pastData;
	/**
	 * 编辑器类型
	 */
	private Integer editorType;
	/**
	 * 老数据来源
	 */
	private String pastFrom;
	private Long spaceId;
	private Long pageId;
	private Long integrateId;
}
