/*
 * Lombok @Data holder for one environment's id, name, seqNo and shareEnv, plus nested per-service
 * entries.
 */
package com.telrevel.doc.param;

import lombok.Data;

import java.util.List;

/**
 * 更新环境参数
 */
@Data
public class ApiEnvUpdateAllParam {
	private Long id;
	private String name;
	private Integer seqNo;
	private Integer shareEnv;
	private List<ApiEnvUpdateAllServiceParam> envServiceList;
}
