/*
 * Carries what a local knowledge base answer produced. Its defaults keep usageTokens at 0 and
 * sourceList empty rather than null.
 */
package com.telrevel.doc.ai.chat2;

import com.telrevel.doc.data.repository.manage.vo.DocPageVo;
import lombok.Data;

import java.util.Collections;
import java.util.List;

/**
 * 本地知识库问答完成时的数据：参考文档(prompt)、消耗token、命中分段、逻辑流
 */
@Data
public class LocalAiCompleteData {
	private String prompt;
	/**
	 * Never null, the chat counters add it in SQL.
	 */
	private Integer usageTokens = 0;
	private List<DocPageVo> sourceList = Collections.emptyList();
	private String logicFlow;

	/**
	 * Returns an instance with null prompt and logicFlow, 0 tokens and an empty list.
	 */
	public static LocalAiCompleteData complete() {
		return new LocalAiCompleteData();
	}

	public static LocalAiCompleteData complete(String prompt, List<DocPageVo> sourceList) {
		return complete(prompt, 0, sourceList);
	}

	public static LocalAiCompleteData complete(String prompt, Integer usageTokens, List<DocPageVo> sourceList) {
		LocalAiCompleteData data = new LocalAiCompleteData();
		data.setPrompt(prompt);
		// A null count becomes 0 so the field stays non-null.
		data.setUsageTokens(usageTokens == null ? 0 : usageTokens);
		data.setSourceList(sourceList);
		return data;
	}

	/**
	 * Overwrites all four fields from other. sourceList ends up as the same list object, not a
	 * copy.
	 */
	public void copy(LocalAiCompleteData other) {
		this.prompt = other.getPrompt();
		this.usageTokens = other.getUsageTokens();
		this.sourceList = other.getSourceList();
		this.logicFlow = other.getLogicFlow();
	}
}
