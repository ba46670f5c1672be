/*
 * Maps one streamed chat-completion chunk in the OpenAI response shape: the model name, choices
 * that each hold a content and reasoning_content delta plus a finish_reason, and total-token
 * usage.
 */
package com.telrevel.doc.chat;

import lombok.Data;

import java.util.List;

/**
 * OpenaiStreamResult
 * @Description: 对话的回答结果
 */
@Data
public class OpenaiStreamResult {

	private String model;
	private List<Choices> choices;
	private Usage usage;

	/**
	 * Choices
	 */
	@Data
	public static class Choices {
		private Delta delta;
		private String finish_reason;
	}

	/**
	 * Delta
	 */
	@Data
	public static class Delta {
		private String content;
		private String reasoning_content;
	}

	/**
	 * Usage
	 */
	@Data
	public static class Usage {
		private Integer total_tokens;
	}

}
