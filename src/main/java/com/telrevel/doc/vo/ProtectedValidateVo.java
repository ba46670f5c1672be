package com.telrevel.doc.vo;

import lombok.Data;

/**
 * 页面访问校验返回
 *
 */
@Data
public class ProtectedValidateVo {
	// 校验结果
	private boolean validate;
	// 返回内容
	private String content;
}
