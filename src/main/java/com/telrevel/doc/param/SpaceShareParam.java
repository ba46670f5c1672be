/*
 * Wraps a single Long id; Lombok @Data generates its accessors and equality.
 */
package com.telrevel.doc.param;

import lombok.Data;

/**
 * 分享文档参数
 */
@Data
public class SpaceShareParam {

	private Long id;

}
