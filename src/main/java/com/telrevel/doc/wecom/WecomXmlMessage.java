/*
 * Filled by QywxMessageUtil.getDecryptXmlMsg; any tag missing from the message leaves its field
 * null.
 */
package com.telrevel.doc.wecom;

import lombok.Data;

/**
 * 企业微信解密后的消息XML
 */
@Data
public class WecomXmlMessage {
	private String toUserName;
	private String fromUserName;
	/**
	 * 秒
	 */
	private Long createTime;
	private String msgType;
	private String content;
	private String msgId;
	private String agentId;
	/**
	 * 客服消息：Event=kf_msg_or_event，Token，OpenKfId
	 */
	private String event;
	private String token;
	private String openKfId;
}
