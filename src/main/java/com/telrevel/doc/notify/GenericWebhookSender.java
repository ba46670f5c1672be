/*
 * Posts the notification as plain JSON built from DefaultNotifyMsg, for any URL that the router
 * doesn't match.
 */
package com.telrevel.doc.notify;

import cn.hutool.http.HttpUtil;

import com.alibaba.fastjson2.JSON;

import com.telrevel.doc.notify2.DefaultNotifyMsg;
import com.telrevel.doc.notify2.NotifyMsg;

import org.springframework.stereotype.Service;

@Service
public class GenericWebhookSender implements WebhookSender {
	@Override
	public String send(String url, NotifyMsg msg) {
		// The serialized DefaultNotifyMsg is the whole request body, with no service-specific
		// template.
		DefaultNotifyMsg m = DefaultNotifyMsg.from(msg);
		return HttpUtil.createPost(url)
				.contentType("application/json")
				.body(JSON.toJSONString(m))
				.timeout(timeoutMillis())
				.execute()
				.body();
	}
}
