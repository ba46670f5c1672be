/*
 * Lombok-generated getters and setters expose a charset name and an Integer lineNum.
 */
package com.telrevel.doc.openapi.param;

import lombok.Data;

/**
 * 系统日志参数
 *
 */
@Data
public class SystemLogsParam {
	private String charset;
	private Integer lineNum;
}
