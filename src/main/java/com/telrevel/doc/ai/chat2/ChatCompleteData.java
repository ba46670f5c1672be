/*
 * Collects the final answer of one chat round so it can be stored. complete copies tokens, logic
 * flow and prompt from a LocalAiCompleteData, which must not be null, and stores the elapsed
 * milliseconds as an int.
 */
package com.telrevel.doc.ai.chat2;

import lombok.Data;

import java.util.List;

/**
 * 一次问答的最终结果，用于保存问答记录
 */
@Data
public class ChatCompleteData {
	private String message;
	private List<AiSourcePage> sourceList;
	private Integer usageTokens;
	/**
	 * 耗时（毫秒）
	 */
	private Integer useTime;
	private String logicFlow;
	private String prompt;

	public static ChatCompleteData complete(String message, List<AiSourcePage> sourceList, LocalAiCompleteData data, long spendMs) {
		ChatCompleteData result = new ChatCompleteData();
		result.setMessage(message);
		result.setSourceList(sourceList);
		result.setUsageTokens(data.getUsageTokens());
		result.setUseTime((int) spendMs);
		result.setLogicFlow(data.getLogicFlow());
		result.setPrompt(data.getPrompt());
		return result;
	}
}
