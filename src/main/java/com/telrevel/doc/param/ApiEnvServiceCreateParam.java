/*
 * Lombok @Data holder of serviceId, spaceId and name, each a nullable reference.
 */
package com.telrevel.doc.param;

import lombok.Data;

/**
 * 创建接口环境服务参数
 */
@Data
public class ApiEnvServiceCreateParam {
	private Long serviceId;
	private Long spaceId;
	private String name;
}
