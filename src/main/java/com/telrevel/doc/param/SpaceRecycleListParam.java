package com.telrevel.doc.param;

import lombok.Data;

import java.io.Serializable;

/**
 * 文档管理分页参数类
 */
@Data
public class SpaceRecycleListParam implements Serializable {

	/**
	 * 当前页
	 */
	private Long pageNum;
	/**
	 * 每页数
	 */
	private Long pageSize;

}
