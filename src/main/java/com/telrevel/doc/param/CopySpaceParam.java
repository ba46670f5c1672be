package com.telrevel.doc.param;

import lombok.Data;

/**
 * <p>
 * Description: 知识库复制
 * </p>
 *
 */
@Data
public class CopySpaceParam {
	/**
	 * Both ids are boxed Long, so either may be null.
	 */
	private Long sourceSpaceId;
	private Long targetSpaceId;
}
