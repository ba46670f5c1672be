/*
 * Query request selecting permissions by auth type, module type, module id and space id; it holds
 * fields only.
 */
package com.telrevel.doc.openapi.param;

import lombok.Data;
import lombok.EqualsAndHashCode;

@Data
@EqualsAndHashCode(callSuper = true)
public class OpenSpaceAuthParam extends OpenQueryParam {
	/**
	 * 查询类型
	 * 类似site，manager，page
	 */
	private Integer authType;
	/**
	 * 模块权限类型
	 */
	private Integer moduleType;
	/**
	 * 模块Id
	 */
	private Long moduleId;
	/**
	 * 空间id
	 */
	private Long spaceId;
}
