/*
 * The outer callback fields; encrypt is the ciphertext that QywxCrypto checks and decrypts.
 */
package com.telrevel.doc.wecom;

import lombok.Data;

/**
 * 企业微信回调的外层XML：ToUserName、AgentID、Encrypt
 */
@Data
public class QywxMessageEnvelope {
	private String toUserName;
	/**
	 * 应用消息才有，客服消息为空
	 */
	private String agentId;
	private String encrypt;
}
