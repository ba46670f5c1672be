/*
 * Chooses the sender for a webhook URL by the service domain it contains, falling back to the
 * generic JSON sender.
 */
package com.telrevel.doc.notify;

import javax.annotation.Resource;

import org.springframework.stereotype.Component;

@Component
public class WebhookSenderRouter {
	@Resource
	FeishuWebhookSender feishuSender;
	@Resource
	WeComWebhookSender wecomSender;
	@Resource
	DingTalkWebhookSender dingtalkSender;
	@Resource
	GenericWebhookSender genericSender;

	/**
	 * Matches a substring anywhere in the URL and checks Feishu, then WeCom, then DingTalk. A null
	 * URL throws NullPointerException.
	 */
	public WebhookSender selectSender(String url) {
		if (url.contains("feishu.cn") || url.contains("open.feishu.cn")) {
			return feishuSender;
		}
		if (url.contains("weixin.qq.com") || url.contains("qyapi.weixin.qq.com")) {
			return wecomSender;
		}
		if (url.contains("dingtalk.com") || url.contains("oapi.dingtalk.com")) {
			return dingtalkSender;
		}
		return genericSender;
	}
}
