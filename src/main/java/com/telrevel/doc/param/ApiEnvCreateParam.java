/*
 * Lombok @Data holder pairing a spaceId with a name; both are nullable references.
 */
package com.telrevel.doc.param;

import lombok.Data;

/**
 * 创建接口环境参数
 */
@Data
public class ApiEnvCreateParam {
	private Long spaceId;
	private String name;
}
