/*
 * Carries the state of one third-party bot reply: config, access token, card id, receiver,
 * question, extra data and whether output has stopped.
 */
package com.telrevel.doc.ai.chat2;

import com.telrevel.doc.data.repository.manage.entity.AiThirdPartyConfig;
import lombok.Data;

/**
 * 第三方机器人（飞书、钉钉、企业微信）一次回答的发送上下文
 */
@Data
public class SendCardMsg {
	private AiThirdPartyConfig config;
	private String accessToken;
	/**
	 * 飞书为卡片id；钉钉创建前为卡片模板id，创建后为outTrackId
	 */
	private String cardId;
	private String receiveId;
	private String question;
	private AiThirdPartyMsgExtra extra;
	/**
	 * 企业微信客服进入会话事件的code
	 */
	private String welcomeCode;
	/**
	 * 已结束输出
	 */
	private boolean stoped;

	/**
	 * Builds the receiver-only form first, then adds the token and the card id.
	 */
	public static SendCardMsg of(AiThirdPartyConfig config, String accessToken, String cardId, String receiveId) {
		SendCardMsg msg = of(config, receiveId);
		msg.setAccessToken(accessToken);
		msg.setCardId(cardId);
		return msg;
	}

	public static SendCardMsg of(AiThirdPartyConfig config, String receiveId) {
		SendCardMsg msg = new SendCardMsg();
		msg.setConfig(config);
		msg.setReceiveId(receiveId);
		return msg;
	}
}
