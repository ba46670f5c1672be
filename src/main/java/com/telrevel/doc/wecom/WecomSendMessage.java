/*
 * Request body for an app message. The lower-case field names match the request's keys, and
 * markdown wraps the content text.
 */
package com.telrevel.doc.wecom;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 企业微信应用消息（message/send）
 */
@Data
public class WecomSendMessage {
	private String touser;
	private String msgtype;
	private String agentid;
	private WecomMarkdownContent markdown;

	@Data
	@NoArgsConstructor
	@AllArgsConstructor
	public static class WecomMarkdownContent {
		private String content;
	}
}
