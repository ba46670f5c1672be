/*
 * Lombok @Data query filters added on top of the fields PageSortParam supplies.
 */
package com.telrevel.doc.param;

import com.telrevel.doc.openapi.param.PageSortParam;
import lombok.Data;

/**
 * wiki空间下所有附件查询参数
 */
@Data
public class WikiSpaceFileListParam extends PageSortParam {
	/**
	 * 附件名称
	 */
	private String fileName;
	/**
	 * 附件删除标识
	 */
	private Integer fileDelFlag;
	/**
	 * 附件所属页面删除标识
	 */
	private Integer pageDelFlag;
	/**
	 * Generated equals, hashCode and toString cover only this class's four fields, not inherited
	 * state.
	 */
	private Long spaceId;
}
