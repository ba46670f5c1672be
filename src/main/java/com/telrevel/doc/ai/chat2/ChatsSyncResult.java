/*
 * Pairs a non-streamed answer text with the pages it cites. of fills both fields.
 */
package com.telrevel.doc.ai.chat2;

import lombok.Data;

import java.util.List;

/**
 * 同步的回答结果
 */
@Data
public class ChatsSyncResult {

	private String message;
	private List<AiSourcePage> sourceList;

	public static ChatsSyncResult of(String message, List<AiSourcePage> sourceList) {
		ChatsSyncResult result = new ChatsSyncResult();
		result.setMessage(message);
		result.setSourceList(sourceList);
		return result;
	}
}
