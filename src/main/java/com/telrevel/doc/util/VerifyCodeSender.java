/*
 * Delivers a login code as a chat message through one of three messaging platforms chosen by
 * configuration flags. Each platform sender follows the same path: obtain an access token, resolve
 * the recipient's platform user id from the mobile number, then post a text message made of a
 * localized prefix plus the code. Each remote failure is logged with the raw response body and
 * turned into a warn result carrying the platform's message. The enterprise WeChat path caches its
 * token in static fields shared by every caller, guarded by the class lock.
 */
package com.telrevel.doc.util;

import cn.hutool.core.date.DateTime;
import cn.hutool.core.date.DateUnit;
import cn.hutool.http.HttpRequest;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONObject;

import com.telrevel.doc.chat.bot.DingTalkCardApi;
import com.telrevel.doc.chat.bot.FeishuCardApi;
import com.telrevel.doc.config2.SsoLoginProperties;
import com.telrevel.doc.enums.ErrorMessage;
import com.telrevel.doc.release.MessageUtil;
import com.telrevel.doc.x.result.ApiResult;

import java.util.Collections;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VerifyCodeSender {
	private static final Logger logger = LoggerFactory.getLogger(VerifyCodeSender.class);

	/**
	 * 企业微信token上次获取时间，超过60分钟后重新获取
	 */
	private static DateTime weiXinLastTime = null;
	/**
	 * Holds "corpId_secret" for the cached token, so a change of credentials forces a fresh token
	 * even before the time limit.
	 */
	private static String weiXinLastKey = null;
	/**
	 * Shared by all threads and read outside the lock by the user-id and send requests.
	 */
	private static String weiXinAccessToken = null;

	/**
	 * Flags are tested in a fixed order, so if several are enabled Feishu wins, then DingTalk,
	 * then WeChat; with none enabled the result is an UNSUPPORTED_CAPTCHA_TYPE warning.
	 */
	public static ApiResult<String> sendVerifyCode(SsoLoginProperties ssoLogin, String mobile, String code) {
		if (ssoLogin.isSecurityFeishu()) {
			ApiResult<String> result = sendToFeishu(ssoLogin.getFeishuAppId(), ssoLogin.getFeishuAppSecret(), mobile, code);
			return result;
		}
		if (ssoLogin.isSecurityDingDing()) {
			ApiResult<String> result = sendToDingDing(ssoLogin.getDingDingAppKey(), ssoLogin.getDingDingAppSecret(), ssoLogin.getDingDingRobotCode(), mobile, code);
			return result;
		}
		if (ssoLogin.isSecurityWeiXin()) {
			ApiResult<String> result = sendToQyWeiXin(ssoLogin.getWxCorpId(), ssoLogin.getWxAgentId(), ssoLogin.getWxCorpSecret(), mobile, code);
			return result;
		}
		return ApiResult.warn(ErrorMessage.UNSUPPORTED_CAPTCHA_TYPE);
	}

	public static ApiResult<String> sendToFeishu(String appId, String appSecret, String mobile, String code) {
		// A failed token result is returned as is, so its error reaches the caller unchanged.
		ApiResult<String> result = FeishuCardApi.getAccessToken(appId, appSecret);
		if (!result.isOk()) {
			return result;
		}
		String token = result.getData();
		// 定义批量获取userId接口所需的参数
		JSONObject requestPushUserId = new JSONObject().fluentPut("mobiles", Collections.singletonList(mobile));
		// 发起请求，并获取响应结果
		String pushUserIdBody = HttpRequest.post("https://open.feishu.cn/open-apis/contact/v3/users/batch_get_id?user_id_type=open_id")
				.header("Content-Type", "application/json; charset=utf-8")
				.header("Authorization", "Bearer " + token)
				.body(requestPushUserId.toJSONString())
				.timeout(5000)
				.execute().body();
		// 检查获取userId响应结果
		JSONObject mobileJson = JSON.parseObject(pushUserIdBody);
		// Only a code of exactly 0 counts as success; a missing code reads as null and is treated
		// as failure.
		if (!Objects.equals(mobileJson.getInteger("code"), 0)) {
			logger.error("feishu 获取用户ID失败：{}", pushUserIdBody);
			String msg = mobileJson.getString("msg");
			return ApiResult.warn(ErrorMessage.USER_ID_FETCH_FAILED, msg);
		}
		// The lookup asked for user_id_type=open_id, so the value under user_id is an open_id,
		// matching receive_id_type=open_id on the send request; only the first entry of user_list
		// is used.
		String userId = mobileJson.getJSONObject("data").getJSONArray("user_list").getJSONObject(0).getString("user_id");
		// 定义发送消息接口所需的参数
		String content = MessageUtil.getMessage(ErrorMessage.APPLYING_LOGIN_CODE) + code;
		// The content field is a JSON document serialized to a string and nested inside the outer
		// body, not a nested object.
		JSONObject request = new JSONObject()
				.fluentPut("receive_id", userId)
				.fluentPut("msg_type", "text")
				.fluentPut("content", new JSONObject().fluentPut("text", content).toJSONString());
		// 发起请求，并获取响应结果
		String messageBody = HttpRequest.post("https://open.feishu.cn/open-apis/im/v1/messages?receive_id_type=open_id")
				.header("Content-Type", "application/json; charset=utf-8")
				.header("Authorization", "Bearer " + token)
				.body(request.toJSONString())
				.timeout(5000)
				.execute().body();
		// 检查发送消息响应结果
		JSONObject messageJson = JSON.parseObject(messageBody);
		if (!Objects.equals(messageJson.getInteger("code"), 0)) {
			logger.error("feishu 消息发送失败：{}", messageBody);
			String msg = messageJson.getString("msg");
			return ApiResult.warn(ErrorMessage.CAPTCHA_SEND_FAILED, msg);
		}
		return ApiResult.ok();
	}

	/**
	 * Receives the DingTalk app key as appId when called from sendVerifyCode.
	 */
	public static ApiResult<String> sendToDingDing(String appId, String appSecret, String robotCode, String mobile, String code) {
		ApiResult<String> result = DingTalkCardApi.getAccessToken(appId, appSecret);
		if (!result.isOk()) {
			return result;
		}
		String token = result.getData();
		// 定义获取userId接口所需的参数
		JSONObject requestPushUserId = new JSONObject().fluentPut("mobile", mobile);
		// 发起请求，并获取响应结果
		String pushUserIdBody = HttpRequest.post("https://oapi.dingtalk.com/topapi/v2/user/getbymobile?access_token=" + token)
				.body(requestPushUserId.toJSONString())
				.timeout(5000)
				.execute().body();
		// 检查获取userId响应结果
		JSONObject mobileJson = JSON.parseObject(pushUserIdBody);
		// The user lookup reports success through errcode 0, unlike the send request below.
		if (!Objects.equals(mobileJson.getInteger("errcode"), 0)) {
			logger.error("dingding 获取用户ID失败：{}", pushUserIdBody);
			String msg = mobileJson.getString("errmsg");
			return ApiResult.warn(ErrorMessage.USER_ID_FETCH_FAILED, msg);
		}
		// The user id sits under the "result" object in the lookup response.
		String userId = mobileJson.getJSONObject("result").getString("userid");
		// 定义发送消息接口所需的参数
		String content = MessageUtil.getMessage(ErrorMessage.APPLYING_LOGIN_CODE) + code;
		// msgParam is likewise serialized to a string; the message template is selected by msgKey
		// "sampleText".
		JSONObject requestPushMsg = new JSONObject()
				.fluentPut("robotCode", robotCode)
				.fluentPut("userIds", Collections.singletonList(userId))
				.fluentPut("msgKey", "sampleText")
				.fluentPut("msgParam", new JSONObject().fluentPut("content", content).toJSONString());
		// 发起请求，并获取响应结果
		String pushMsgBody = HttpRequest.post("https://api.dingtalk.com/v1.0/robot/oToMessages/batchSend")
				.header("x-acs-dingtalk-access-token", token)
				.body(requestPushMsg.toJSONString())
				.timeout(5000)
				.execute().body();
		// 检查发送消息响应结果
		JSONObject messageJson = JSON.parseObject(pushMsgBody);
		// Failure is detected by a non-blank "code" field in the response body rather than by a
		// numeric code of 0.
		if (StringUtils.isNotBlank(messageJson.getString("code"))) {
			logger.error("dingding 发送消息失败：{}", pushMsgBody);
			String msg = messageJson.getString("message");
			return ApiResult.warn(ErrorMessage.MESSAGE_SEND_FAILED, msg);
		}
		return ApiResult.ok();
	}

	/**
	 * Unlike the other senders, this one fetches and caches its own token instead of asking a card
	 * API class.
	 */
	public static ApiResult<String> sendToQyWeiXin(String wxCorpId, String wxAgentId, String wxCorpSecret, String mobile, String code) {
		// 检查过期时间，重新获取token
		String corpKey = wxCorpId + "_" + wxCorpSecret;
		// Double-checked: the outer test skips the lock on the common path, and the inner test
		// stops threads that waited on the lock from each refetching. between() gives whole
		// elapsed minutes, so a token fetched 61 minutes ago is refreshed while one fetched 60
		// minutes ago is reused.
		if (weiXinLastTime == null || weiXinLastTime.between(DateTime.now(), DateUnit.MINUTE) > 60 || !Objects.equals(weiXinLastKey, corpKey)) {
			synchronized (VerifyCodeSender.class) {
				if (weiXinLastTime == null || weiXinLastTime.between(DateTime.now(), DateUnit.MINUTE) > 60 || !Objects.equals(weiXinLastKey, corpKey)) {
					// 设置获取token接口所需的参数
					String gettoken = "https://qyapi.weixin.qq.com/cgi-bin/gettoken?corpid=" + wxCorpId + "&corpsecret=" + wxCorpSecret;
					// 发送请求并得到响应
					String tokenBody = HttpRequest.get(gettoken).timeout(5000).execute().body();
					JSONObject tokenJson = JSON.parseObject(tokenBody);
					// 检查返回结果，如果失败则以日志记录失败原因
					if (!Objects.equals(tokenJson.getInteger("errcode"), 0)) {
						logger.error("企业微信token获取失败：{}", tokenBody);
						String msg = tokenJson.getString("errmsg");
						// Returning here leaves the previous cache fields untouched, so the next
						// call tries the fetch again.
						return ApiResult.warn(ErrorMessage.TOKEN_FETCH_FAILED, msg);
					}
					weiXinAccessToken = tokenJson.getString("access_token");
					// Time and key are set only after a successful fetch, which is what marks the
					// cache as valid for this corpKey.
					weiXinLastTime = DateTime.now();
					weiXinLastKey = corpKey;
				}
			}
		}
		// 定义获取userId接口所需的参数
		JSONObject requestPushUserId = new JSONObject().fluentPut("mobile", mobile);
		// 发起请求，并获取响应结果
		String pushUserIdBody = HttpRequest.post("https://qyapi.weixin.qq.com/cgi-bin/user/getuserid?access_token=" + weiXinAccessToken)
				.body(requestPushUserId.toJSONString())
				.timeout(5000)
				.execute().body();
		// 检查获取userId响应结果
		JSONObject mobileJson = JSON.parseObject(pushUserIdBody);
		if (!Objects.equals(mobileJson.getInteger("errcode"), 0)) {
			logger.error("企业微信获取用户ID失败：{}", pushUserIdBody);
			String msg = mobileJson.getString("errmsg");
			return ApiResult.warn(ErrorMessage.USER_ID_FETCH_FAILED, msg);
		}
		// The user id is a top-level field in this response.
		String userId = mobileJson.getString("userid");
		// 定义发送消息接口所需的参数
		String content = MessageUtil.getMessage(ErrorMessage.APPLYING_LOGIN_CODE) + code;
		// Here "text" is a nested object, not a serialized string as in the other two platforms.
		JSONObject request = new JSONObject()
				.fluentPut("touser", userId)
				.fluentPut("msgtype", "text")
				.fluentPut("agentid", wxAgentId)
				.fluentPut("text", new JSONObject().fluentPut("content", content));
		// 发起请求，并获取响应结果
		String pushMsgBody = HttpRequest.post("https://qyapi.weixin.qq.com/cgi-bin/message/send?access_token=" + weiXinAccessToken)
				.body(request.toJSONString())
				.timeout(5000)
				.execute().body();
		// 检查发送消息响应结果
		JSONObject messageJson = JSON.parseObject(pushMsgBody);
		// Failure is recognised only when the body carries a non-blank "code" field.
		if (StringUtils.isNotBlank(messageJson.getString("code"))) {
			logger.error("企业微信发送消息失败：{}", pushMsgBody);
			String msg = messageJson.getString("message");
			return ApiResult.warn(ErrorMessage.MESSAGE_SEND_FAILED, msg);
		}
		return ApiResult.ok();
	}
}
