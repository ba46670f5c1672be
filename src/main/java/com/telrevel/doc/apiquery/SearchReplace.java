/*
 * Serializable piece of replacement text flagged by whether it is a keyword.
 */
package com.telrevel.doc.apiquery;

import lombok.Data;

import java.io.Serializable;

/**
 * 搜索替换
 * */
@Data
public class SearchReplace implements Serializable {
	/**
	 * 替换的内容
	 * */
	private String content;
	/**
	 * 是否是关键词
	 * */
	private boolean isKeyword;

	/**
	 * Lombok generates isKeyword() and setKeyword(boolean) for this flag.
	 */
	public SearchReplace(String content, boolean isKeyword) {
		this.content = content;
		this.isKeyword = isKeyword;
	}
}
