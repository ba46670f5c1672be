/*
 * Lombok @Data holder pairing spaceId with envJson, environment data kept as one String.
 */
package com.telrevel.doc.param;

import lombok.Data;

/**
 * 更新环境参数
 */
@Data
public class ApiEnvUpdateParam {
	private Long spaceId;
	private String envJson;
}
