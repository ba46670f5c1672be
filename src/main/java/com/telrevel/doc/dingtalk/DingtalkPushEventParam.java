/*
 * Lombok @Data holder for a DingTalk robot message: the sender, conversation and robot ids, plus
 * the message text in the nested Text class.
 */
package com.telrevel.doc.dingtalk;

import lombok.Data;

/**
 * 钉钉机器人消息（Stream 模式 /v1.0/im/bot/messages/get）
 */
@Data
public class DingtalkPushEventParam {
	private String senderStaffId;
	/**
	 * 1—单聊、2—群聊
	 */
	private Integer conversationType;
	private String conversationId;
	private String robotCode;
	private Text text;

	@Data
	public static class Text {
		private String content;
	}
}
