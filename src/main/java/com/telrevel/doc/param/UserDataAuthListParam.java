/*
 * Lombok @Data filter holder of three nullable values: authType, sysModuleId, spaceId.
 */
package com.telrevel.doc.param;

import lombok.Data;

/**
 * 用户数据授权列表参数
 */
@Data
public class UserDataAuthListParam {
	private Integer authType; // 权限类型
	private Long sysModuleId; // 系统模块ID
	private Long spaceId; // 空间ID
}
