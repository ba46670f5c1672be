/*
 * Turns callback XML into beans in two steps: extract reads the outer envelope, whose Encrypt goes
 * to QywxCrypto, and getDecryptXmlMsg reads the decrypted inner XML. Both flatten the root's
 * children with XmlUtil.xmlToMap and copy values through getString.
 */
package com.telrevel.doc.wecom;

import cn.hutool.core.util.XmlUtil;

import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;

/**
 * 企业微信回调XML解析
 */
public class QywxMessageUtil {

	/**
	 * 提取外层的加密消息
	 */
	public static QywxMessageEnvelope extract(String xml) {
		Map<String, Object> map = XmlUtil.xmlToMap(xml);
		QywxMessageEnvelope envelope = new QywxMessageEnvelope();
		envelope.setToUserName(getString(map, "ToUserName"));
		envelope.setAgentId(getString(map, "AgentID"));
		envelope.setEncrypt(getString(map, "Encrypt"));
		return envelope;
	}

	/**
	 * 解析解密后的消息
	 */
	public static WecomXmlMessage getDecryptXmlMsg(String xml) {
		Map<String, Object> map = XmlUtil.xmlToMap(xml);
		WecomXmlMessage message = new WecomXmlMessage();
		message.setToUserName(getString(map, "ToUserName"));
		message.setFromUserName(getString(map, "FromUserName"));
		String createTime = getString(map, "CreateTime");
		// A missing or non-digit CreateTime leaves createTime null instead of throwing a parse
		// error.
		if (NumberUtils.isDigits(createTime)) {
			message.setCreateTime(Long.valueOf(createTime));
		}
		message.setMsgType(getString(map, "MsgType"));
		message.setContent(getString(map, "Content"));
		message.setMsgId(getString(map, "MsgId"));
		message.setAgentId(getString(map, "AgentID"));
		message.setEvent(getString(map, "Event"));
		message.setToken(getString(map, "Token"));
		message.setOpenKfId(getString(map, "OpenKfId"));
		return message;
	}

	private static String getString(Map<String, Object> map, String key) {
		Object value = map.get(key);
		// Trims the tag text, so surrounding whitespace does not reach the bean; a missing key
		// gives null.
		return value == null ? null : StringUtils.trim(value.toString());
	}
}
