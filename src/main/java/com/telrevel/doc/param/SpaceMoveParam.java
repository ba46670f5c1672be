package com.telrevel.doc.param;

import lombok.Data;

/**
 * 文档移动参数
 */
@Data
public class SpaceMoveParam {

	// 目录ID
	private Long id;
	// 移动到目标分组目录ID
	private Long groupId;
	// 移除分组的分组ID
	private Long removeGroupId;
	// 移动到的位置
	private Integer newIndex;

}
