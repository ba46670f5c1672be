/*
 * Holds one rerank hit: index points into the document list that was passed in, and score is its
 * score. of leaves content null.
 */
package com.telrevel.doc.ai.chat2;

import lombok.Data;

/**
 * 重排结果：index 指向传入的文档列表
 */
@Data
public class AiRerankResultScore {
	private Integer index;
	private Double score;
	private String content;

	public static AiRerankResultScore of(Integer index, Double score) {
		AiRerankResultScore result = new AiRerankResultScore();
		result.setIndex(index);
		result.setScore(score);
		return result;
	}
}
