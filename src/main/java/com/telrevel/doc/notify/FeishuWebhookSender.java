/*
 * Turns a notification into an interactive card and posts it as JSON to the webhook URL, returning
 * the raw response body. A fixed card template is parsed on every call. JSONPath writes then fill
 * the header title, the body text, the button label and the button link. Layout, colours and sizes
 * come only from the template and never from the message.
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
public class FeishuWebhookSender implements WebhookSender {
	@Override
	public String send(String url, NotifyMsg msg) {
		// The header title, the first element's text, the button label and the button's
		// default_url are placeholders that are overwritten below. The remaining fields fix the
		// layout: schema 2.0, a blue header template, 12px padding, and the normal_v2 text size,
		// which shows as heading size on mobile.
		String FEISHU_BODY = "{\n" +
				"    \"msg_type\": \"interactive\",\n" +
				"    \"card\": {\n" +
				"        \"schema\": \"2.0\",\n" +
				"        \"config\": {\n" +
				"            \"update_multi\": true,\n" +
				"            \"style\": {\n" +
				"                \"text_size\": {\n" +
				"                    \"normal_v2\": {\n" +
				"                        \"default\": \"normal\",\n" +
				"                        \"pc\": \"normal\",\n" +
				"                        \"mobile\": \"heading\"\n" +
				"                    }\n" +
				"                }\n" +
				"            }\n" +
				"        },\n" +
				"        \"body\": {\n" +
				"            \"direction\": \"vertical\",\n" +
				"            \"padding\": \"12px 12px 12px 12px\",\n" +
				"            \"elements\": [\n" +
				"                {\n" +
				"                    \"tag\": \"div\",\n" +
				"                    \"text\": {\n" +
				"                        \"tag\": \"plain_text\",\n" +
				"                        \"content\": \"通知内容\",\n" +
				"                        \"text_size\": \"normal_v2\",\n" +
				"                        \"text_align\": \"left\",\n" +
				"                        \"text_color\": \"default\"\n" +
				"                    },\n" +
				"                    \"margin\": \"0px 0px 0px 0px\"\n" +
				"                }\n" +
				"                {\n" +
				"                    \"tag\": \"button\",\n" +
				"                    \"text\": {\n" +
				"                        \"tag\": \"plain_text\",\n" +
				"                        \"content\": \"查看文档\"\n" +
				"                    },\n" +
				"                    \"type\": \"primary\",\n" +
				"                    \"width\": \"default\",\n" +
				"                    \"size\": \"medium\",\n" +
				"                    \"behaviors\": [\n" +
				"                        {\n" +
				"                            \"type\": \"open_url\",\n" +
				"                            \"default_url\": \"https://wiki.example/\",\n" +
				"                            \"pc_url\": \"\",\n" +
				"                            \"ios_url\": \"\",\n" +
				"                            \"android_url\": \"\"\n" +
				"                        }\n" +
				"                    ],\n" +
				"                    \"margin\": \"0px 0px 0px 0px\"\n" +
				"                }\n" +
				"            ]\n" +
				"        },\n" +
				"        \"header\": {\n" +
				"            \"title\": {\n" +
				"                \"tag\": \"plain_text\",\n" +
				"                \"content\": \"通知\"\n" +
				"            },\n" +
				"            \"subtitle\": {\n" +
				"                \"tag\": \"plain_text\",\n" +
				"                \"content\": \"\"\n" +
				"            },\n" +
				"            \"template\": \"blue\",\n" +
				"            \"padding\": \"12px 12px 12px 12px\"\n" +
				"        }\n" +
				"    }\n" +
				"}";
		String viewDocument = MessageUtil.getMessage(ErrorMessage.VIEW_DOCUMENT);
		// The card is parsed again for each call, so the writes below change only this request's
		// object and share no state between sends.
		JSONObject body = JSON.parseObject(FEISHU_BODY);
		JSONPath.set(body, "$.card.header.title.content", msg.getTitle());
		// elements[0] is the div tagged plain_text, so the content is placed as plain text with no
		// markdown.
		JSONPath.set(body, "$.card.body.elements[0].text.content", msg.getContent());
		// elements[1] is the button, and its label becomes the localized view-document text.
		JSONPath.set(body, "$.card.body.elements[1].text.content", viewDocument);
		// Only default_url of the button's first behavior receives the document link; the pc, iOS
		// and Android URLs stay empty.
		JSONPath.set(body, "$.card.body.elements[1].behaviors[0].default_url", msg.getUrl());
		// This uses the same POST and timeout as the other senders, and its errors reach the
		// caller as exceptions.
		return HttpUtil.createPost(url)
				.contentType("application/json")
				.body(body.toJSONString(new JSONWriter.Feature[0]))
				.timeout(timeoutMillis())
				.execute()
				.body();
	}
}
