/*
 * Lombok @Data element of ApiEnvUpdateAllParam.envServiceList: serviceId, serviceUrl and seqNo.
 */
package com.telrevel.doc.param;

import lombok.Data;

/**
 * 更新环境服务参数
 */
@Data
public class ApiEnvUpdateAllServiceParam {
	private Long serviceId;
	private String serviceUrl;
	private Integer seqNo;
}
