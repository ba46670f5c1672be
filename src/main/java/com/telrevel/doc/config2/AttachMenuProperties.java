/*
 * Plain settings holder whose accessors, equals, hashCode and toString are generated by Lombok's
 * @Data.
 */
package com.telrevel.doc.config2;

import lombok.Data;

@Data
public class AttachMenuProperties {

	/**
	 * 启用
	 */
	private boolean enable;

	/**
	 * 页面内容
	 */
	private String pageContent;

	/**
	 * 版本号
	 */
	private String version;

	/**
	 * 名称
	 */
	private String name;

}
