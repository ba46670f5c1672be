/*
 * Builds the extra data for a third-party bot message. ofDingDing sets only the conversation type.
 * ofQywx copies type, event, token, kf id and message id from a WecomXmlMessage and turns its
 * seconds timestamp into a Date.
 */
package com.telrevel.doc.ai.chat2;

import com.telrevel.doc.wecom.WecomXmlMessage;
import lombok.Data;

import java.util.Date;
import java.util.Objects;

/**
 * 第三方消息的附加信息：钉钉会话类型，企业微信客服事件
 */
@Data
public class AiThirdPartyMsgExtra {
	/**
	 * 钉钉会话类型：1—单聊、2—群聊
	 */
	private Integer conversationType;
	private String msgType;
	private String event;
	/**
	 * 企业微信客服事件的token，拉取消息时使用
	 */
	private String token;
	private String openKfId;
	private Date createTime;
	private String msgId;

	public static AiThirdPartyMsgExtra ofDingDing(Integer conversationType) {
		AiThirdPartyMsgExtra extra = new AiThirdPartyMsgExtra();
		extra.setConversationType(conversationType);
		return extra;
	}

	public static AiThirdPartyMsgExtra ofQywx(WecomXmlMessage message) {
		AiThirdPartyMsgExtra extra = new AiThirdPartyMsgExtra();
		extra.setMsgType(message.getMsgType());
		extra.setEvent(message.getEvent());
		extra.setToken(message.getToken());
		extra.setOpenKfId(message.getOpenKfId());
		extra.setMsgId(message.getMsgId());
		// CreateTime is in seconds
		if (message.getCreateTime() != null) {
			// Seconds become milliseconds for Date, so 60 becomes 60000. A null CreateTime leaves
			// createTime null.
			extra.setCreateTime(new Date(message.getCreateTime() * 1000));
		}
		return extra;
	}

	/**
	 * 企业微信客服消息
	 */
	public boolean isKeFuMsg() {
		// Objects.equals keeps this false when event is null, as it is for DingDing extras.
		return Objects.equals(event, "kf_msg_or_event");
	}
}
