/*
 * Turns a notification into a WeCom markdown message and posts it as JSON to the webhook URL,
 * returning the raw response body. The single content field holds the heading, the content and a
 * localized view-document link.
 */
package com.telrevel.doc.notify;

import cn.hutool.http.HttpUtil;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONObject;
import com.alibaba.fastjson2.JSONPath;
import com.alibaba.fastjson2.JSONWriter;

import com.telrevel.doc.enums.ErrorMessage;
import com.telrevel.doc.release.MessageUtil;
import com.telrevel.doc.notify2.NotifyMsg;

import org.springframework.stereotype.Service;

@Service
public class WeComWebhookSender implements WebhookSender {
	@Override
	public String send(String url, NotifyMsg msg) {
		String WE_COM_BODY = "{\n" +
				"    \"msgtype\":\"markdown\",\n" +
				"    \"markdown\":{\n" +
				"        \"content\":\"\"\n" +
				"    }\n" +
				"}";
		String viewDocument = MessageUtil.getMessage(ErrorMessage.VIEW_DOCUMENT);
		String markdownLink = String.format("[%s](%s)", viewDocument, msg.getUrl());
		JSONObject body = JSON.parseObject(WE_COM_BODY);
		// The body has one content field, so its parts are joined by blank lines, e.g. title T,
		// content C and link L give "# T\n\nC\n\nL".
		JSONPath.set(body, "$.markdown.content", "# " + msg.getTitle() + "\n\n" + msg.getContent() + "\n\n" + markdownLink);
		return HttpUtil.createPost(url)
				.contentType("application/json")
				.body(body.toJSONString(new JSONWriter.Feature[0]))
				.timeout(timeoutMillis())
				.execute()
				.body();
	}
}
