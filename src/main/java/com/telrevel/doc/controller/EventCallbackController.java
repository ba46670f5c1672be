/*
 * Receives inbound chat-platform event callbacks under /openApi/v1 and turns user text messages
 * into AI chat pushes. Feishu posts arrive as JSON whose encrypt field is passed through the
 * third-party config service, and the result is parsed as a push event. WeCom posts arrive as an
 * envelope that is matched to a stored config, decrypted with that config's token, AES key and
 * corp id, then forwarded. The WeCom GET handler answers the URL-verification handshake by writing
 * out what the config service returns. The DingTalk route only logs the body.
 */
package com.telrevel.doc.controller;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONObject;
import com.telrevel.doc.data.repository.manage.entity.AiThirdPartyConfig;
import com.telrevel.doc.ai.chat.AiChatService;
import com.telrevel.doc.param.FeishuPushEventParam;
import com.telrevel.doc.ai.chat2.AiThirdPartyMsgExtra;
import com.telrevel.doc.wecom.QywxCrypto;
import com.telrevel.doc.wecom.QywxMessageEnvelope;
import com.telrevel.doc.wecom.QywxMessageUtil;
import com.telrevel.doc.wecom.WecomXmlMessage;
import com.telrevel.doc.service.AiThirdPartyConfigService;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import javax.annotation.Resource;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/openApi/v1")
public class EventCallbackController {
	private static Logger logger = LoggerFactory.getLogger(EventCallbackController.class);
	@Resource
	AiChatService aiChatService;
	@Resource
	AiThirdPartyConfigService aiThirdPartyConfigService;
	
	@PostMapping("/feishu/event/callback")
	public Map<String, String> feishuEventValidate(@RequestBody String body) {
		Map<String, String> resp = new HashMap<>();
		// Malformed JSON makes this parse throw. A body without an encrypt key hands null to
		// buildConfigToken.
		JSONObject jsonObject = JSON.parseObject(body);
		FeishuPushEventParam param = JSON.parseObject(aiThirdPartyConfigService.buildConfigToken(jsonObject.getString("encrypt")), FeishuPushEventParam.class);
		// No config could decrypt it: refused with an empty answer (no challenge echoed, nothing pushed).
		if (param == null) {
			return resp;
		}
		// The verification handshake expects the challenge echoed back under the key challenge,
		// and the map is serialized as the JSON reply.
		if(Objects.equals(param.getType(), "url_verification")) {
			resp.put("challenge", param.getChallenge());
		}else if (param.getHeader() != null && Objects.equals(param.getHeader().getEvent_type(), "im.message.receive_v1")) {
			// A missing event, message or content ends handling without a push, which keeps the
			// chained getters below from hitting null.
			if(param.getEvent() == null || param.getEvent().getMessage() == null || param.getEvent().getMessage().getContent() == null) {
				return resp;
			}
			String app_id = param.getHeader().getApp_id();
			String chat_id = param.getEvent().getMessage().getChat_id();
			// Message content is itself a JSON string, so it is parsed a second time. For a text
			// message, its text key holds what the user typed.
			JSONObject jsonContentObject = JSON.parseObject(param.getEvent().getMessage().getContent());
			// Only text messages are pushed. Other message types are answered with the empty map.
			if(Objects.equals(param.getEvent().getMessage().getMessage_type(), "text")) {
				String content = jsonContentObject.getString("text");
				aiChatService.chatsPush(app_id, chat_id, content, new AiThirdPartyMsgExtra());
			}
		}
		return resp;
	}
	
	@RequestMapping(value = "/dingding/event/callback")
	public String dingdingCallback(@RequestBody(required = false) String body) {
		// The callback is only logged and acknowledged with ok, and no event is processed.
		logger.info("dingding event callback: {}", body);
		return "ok";
	}
	
	/**
	 * 企业微信配置应用回调地址时的URL验证
	 * 
	 * @param msg_signature  签名串，对应URL参数的msg_signature
	 * @param timeStamp     时间戳，对应URL参数的timestamp
	 * @param nonce         随机串，对应URL参数的nonce
	 * @param echoStr       加密的随机字符串，对应URL参数的echostr
	 */
	@GetMapping("/qywx/event/callback")
	public void qywxValidateUrl(@RequestParam(value = "msg_signature", required = false) String msg_signature,
								@RequestParam(value = "timestamp", required = false) String timeStamp,
								@RequestParam(value = "nonce", required = false) String nonce,
								@RequestParam(value = "echostr", required = false) String echoStr,
								HttpServletResponse response) throws Exception {

		// All four parameters are optional, so null may reach the config service. Whatever string
		// it returns is written raw to the response rather than as JSON.
		String result = aiThirdPartyConfigService.buildThirdPartyUrl(msg_signature, timeStamp, nonce, echoStr);
		response.getWriter().print(result);
	}
	
	/**
	 * 消息的接收处理
	 */
	@PostMapping("/qywx/event/callback")
	public String qywxCallback(@RequestParam(value = "msg_signature", required = false) String msg_signature,
							   @RequestParam(value = "timestamp", required = false) String timeStamp,
							   @RequestParam(value = "nonce", required = false) String nonce,
							   @RequestBody(required = false) String msg) {
		try {
			// 提取加密消息
			QywxMessageEnvelope envelope = QywxMessageUtil.extract(msg);
			// 没有agentId就自动绑定配置，有agentId就使用配置
			AiThirdPartyConfig config;
			// A blank agent id means the envelope names no agent, so the service tries to bind a
			// config using the signature, timestamp and nonce. Otherwise the agent id is looked up
			// as a config code.
			if (StringUtils.isBlank(envelope.getAgentId())) {
				// 自动绑定配置
				config = aiThirdPartyConfigService.bindThirdPartyConfig(msg_signature, timeStamp, nonce, envelope);
			} else {
				// 使用配置
				config = aiThirdPartyConfigService.findConfigByCode(envelope.getAgentId());
			}
			// Unknown or unbindable agents are logged and answered with an empty body before any
			// decryption is attempted.
			if (config == null) {
				logger.info("qywx agent id not found: {}", envelope.getAgentId());
				return "";
			}
			// 解密
			QywxCrypto crypto = new QywxCrypto(config.getAppToken(), config.getAppAesKey(), config.getCorpId());
			WecomXmlMessage decryptXmlMsg = QywxMessageUtil.getDecryptXmlMsg(crypto.DecryptMsg(msg_signature, timeStamp, nonce, envelope));
			// 处理消息
			AiThirdPartyMsgExtra extra = AiThirdPartyMsgExtra.ofQywx(decryptXmlMsg);
			// The config's app key and the sender's user name identify where the push belongs, so
			// the chat is tied to the user who wrote the message.
			aiChatService.chatsPush(config.getAppKey(), decryptXmlMsg.getFromUserName(), decryptXmlMsg.getContent(), extra);
		} catch (Exception e) {
			logger.error("qywx callback error", e);
		}
		return null;
	}
	
	public static void main(String[] args) {
	}
}
