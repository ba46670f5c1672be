/*
 * Mutable search-result record that pairs a paragraph of text with the keyword it was searched for
 * and that keyword's position.
 */
package com.telrevel.doc.apiquery;

import lombok.Data;

/**
 * 搜索结果段落
 * */
@Data
public class SearchParagraph {
	/**
	 * 段落文本
	 * */
	private String content;
	/**
	 * 关键词
	 * */
	private String keyword;
	/**
	 * 在整个关键词中关键词的位置
	 * */
	private int index;
	/**
	 * 段落分数，默认为0分
	 * */
	private float score;
	/**
	 * 匹配到的关键词数量
	 * */
	private int matchScore;
	/**
	 * 连续关键词数量，前后的关键词和自身都存在的个数
	 * */
	private int continuousScore;

	/**
	 * Leaves score, matchScore and continuousScore at their Java defaults of zero, so the caller
	 * must set them later.
	 */
	public SearchParagraph(String paragraph, final String keyword, final int index) {
		this.content = paragraph;
		this.keyword = keyword;
		this.index = index;
	}
}
