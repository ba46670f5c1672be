package com.telrevel.doc.ai.chat2;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * One earlier round of a chat: the reference document, the user's question and the bot's answer.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class ChatHistory {
	/**
	 * 参考文档
	 */
	private String document;
	/**
	 * 用户问题
	 */
	private String user;
	/**
	 * AI回答
	 */
	private String bot;
}
