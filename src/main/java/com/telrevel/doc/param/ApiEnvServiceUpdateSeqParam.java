/*
 * Lombok @Data holder carrying a spaceId and the new order as raw seqJson text.
 */
package com.telrevel.doc.param;

import lombok.Data;

/**
 * 更新环境服务顺序参数
 */
@Data
public class ApiEnvServiceUpdateSeqParam {
	private Long spaceId;
	private String seqJson;
}
