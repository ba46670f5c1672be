/*
 * Holds a knowledge id, query text and a nested RetrievalSetting with top_k and score_threshold;
 * field names stay snake_case as written.
 */
package com.telrevel.doc.openapi.param;

import lombok.Data;

@Data
public class DifyRetrievalParam {
	//知识库ID
	private String knowledge_id;
	//用户查询
	private String query;
	//检索设置
	private RetrievalSetting retrieval_setting;

	@Data
	public static class RetrievalSetting {
		//知识库返回结果的最大数量
		private Integer top_k;
		//相似度阈值
		private Float score_threshold;
	}
}
