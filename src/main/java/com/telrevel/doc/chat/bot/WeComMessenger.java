/*
 * Talks to the WeCom server API over HTTP: it fetches and caches access tokens, pulls the newest
 * customer-service text message, and sends replies. Replies go out as customer-service,
 * event-welcome or application markdown messages. Every outbound call first asks getAccessToken,
 * which serves tokens from a shared static map until shortly before they expire. getKeFuMsg keeps
 * the last handled message id and sync cursor per account in CacheHelper, so later calls resume
 * there and skip repeats. Server errors are logged with the raw response, and all but the welcome
 * send raise AssertionException.
 */
package com.telrevel.doc.chat.bot;

import cn.hutool.core.date.DateField;
import cn.hutool.core.date.DateTime;
import cn.hutool.http.HttpRequest;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONArray;
import com.alibaba.fastjson2.JSONObject;
import com.alibaba.fastjson2.JSONWriter;
import com.telrevel.doc.ai.chat2.AiThirdPartyMsgExtra;
import com.telrevel.doc.ai.chat2.SendCardMsg;
import com.telrevel.doc.data.repository.manage.entity.AiThirdPartyConfig;
import com.telrevel.doc.util.CacheHelper;
import com.telrevel.doc.wecom.WecomSendMessage;
import com.telrevel.doc.x.assertion.AssertionException;
import com.telrevel.doc.x.result.ApiResult;
import com.telrevel.doc.enums.ErrorMessage;

import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WeComMessenger {
	private static final Logger logger = LoggerFactory.getLogger(WeComMessenger.class);

	/**
	 * Shared by all callers and keyed by corp id, "_" and secret. An entry is replaced whenever
	 * its token is refreshed.
	 */
	private static Map<String, AccessTokenInfo> appMap = new ConcurrentHashMap<>();

	/**
	 * Synchronized on the class, so callers finding an expired entry fetch one at a time. A
	 * non-zero errcode returns a warn result instead of throwing and leaves the cache untouched.
	 */
	public synchronized static ApiResult<String> getAccessToken(String wxCorpId, String wxCorpSecret) {
		String lastKey = wxCorpId + "_" + wxCorpSecret;
		AccessTokenInfo accessTokenInfo = appMap.get(lastKey);
		if (Objects.isNull(accessTokenInfo) || accessTokenInfo.getExpireEndTime() <= DateTime.now().getTime() || !Objects.equals(accessTokenInfo.getLastKey(), lastKey)) {
			String url = "https://qyapi.weixin.qq.com/cgi-bin/gettoken?corpid=" + wxCorpId + "&corpsecret=" + wxCorpSecret;
			String resp = HttpRequest.get(url).timeout(5000).execute().body();
			JSONObject response = JSON.parseObject(resp);
			if (!Objects.equals(response.getInteger("errcode"), 0)) {
				logger.error("企业微信token获取失败：{}", resp);
				String errMsg = response.getString("errmsg");
				return ApiResult.warn(ErrorMessage.TOKEN_FETCH_FAILED, errMsg);
			}
			String accessToken = response.getString("access_token");
			int expires_in = response.getIntValue("expires_in");
			accessTokenInfo = new AccessTokenInfo();
			accessTokenInfo.setLastKey(lastKey);
			accessTokenInfo.setAccessToken(accessToken);
			// The deadline is now plus expires_in less 120 seconds. A token reported as lasting
			// 7200 seconds is reused for only 7080, so it is refreshed before the server would
			// reject it.
			accessTokenInfo.setExpireEndTime(DateTime.now().offset(DateField.SECOND, (expires_in - 120)).getTime());
			appMap.put(lastKey, accessTokenInfo);
		}
		return ApiResult.ok(accessTokenInfo.getAccessToken());
	}

	/**
	 * Fills the card message with the sender and text of the newest unseen text message, or
	 * throws. The class lock stops two calls from reading and advancing the same cursor at once.
	 * Its call to getAccessToken re-enters that same lock.
	 */
	public synchronized static void getKeFuMsg(SendCardMsg cardMsg) {
		AiThirdPartyConfig config = cardMsg.getConfig();
		AiThirdPartyMsgExtra extra = cardMsg.getExtra();
		ApiResult<String> tokenResp = getAccessToken(config.getCorpId(), config.getAppSecret());
		if (!tokenResp.isOk()) {
			throw new AssertionException(tokenResp.getErrMsg());
		}
		String token = tokenResp.getData();

		String url = "https://qyapi.weixin.qq.com/cgi-bin/kf/sync_msg?access_token=" + token;
		// The keys include open_kfid, so each customer-service account keeps its own cursor and
		// last id.
		String LAST_MESSAGE_ID_KEY = "QYWX_LAST_MSG_ID_" + extra.getOpenKfId();
		String NEXT_CURSOR_KEY = "QYWX_NEXT_CURSOR_" + extra.getOpenKfId();

		String LAST_MESSAGE_ID = CacheHelper.get(LAST_MESSAGE_ID_KEY, String.class);
		String NEXT_CURSOR = CacheHelper.get(NEXT_CURSOR_KEY, String.class);

		JSONObject message = null;
		Integer has_message = 0;
		// Pages through sync_msg at most 100 times, asking for up to 1000 messages a page and
		// starting from the cached cursor.
		for (int i = 0; i < 100; i++) {
			JSONObject requestBody = new JSONObject();
			requestBody.put("limit", 1000);
			requestBody.put("voice_format", 0);
			requestBody.put("cursor", NEXT_CURSOR);
			requestBody.put("token", extra.getToken());
			requestBody.put("open_kfid", extra.getOpenKfId());

			String resp = HttpRequest.post(url)
					.body(requestBody.toJSONString(new JSONWriter.Feature[0]))
					.timeout(5000)
					.execute().body();

			JSONObject response = JSON.parseObject(resp);
			if (!Objects.equals(response.getInteger("errcode"), 0)) {
				logger.error("qywx send msg error:{}", resp);
				String errMsg = response.getString("errmsg");
				throw new AssertionException(ErrorMessage.MESSAGE_SEND_FAILED, errMsg);
			}
			JSONArray msgList = response.getJSONArray("msg_list");
			if (CollectionUtils.isNotEmpty(msgList)) {
				// Scans the page from its end so the last text message in it is taken. A later
				// page that holds a text message overrides one found on an earlier page.
				for (int j = msgList.size() - 1; j >= 0; j--) {
					JSONObject msg = msgList.getJSONObject(j);
					String msgType = msg.getString("msgtype");
					if (Objects.equals(msgType, "text")) {
						message = msg;
						break;
					}
				}
			}
			has_message = response.getInteger("has_more");
			// A has_more of 0 ends paging; otherwise the next request uses next_cursor. If all 100
			// rounds still report more, has_message stays non-zero and the method throws below.
			if (Objects.equals(has_message, 0)) {
				break;
			}
			NEXT_CURSOR = response.getString("next_cursor");
		}
		if (message != null && Objects.equals(has_message, 0)) {
			String msgId = message.getString("msgid");
			// send_time is in seconds, so it is multiplied by 1000 to get milliseconds.
			DateTime messageSendTime = DateTime.of(Long.parseLong(message.getString("send_time")) * 1000);
			// The window runs back three minutes from now. A message sent four minutes before this
			// call is refused.
			if (Objects.equals(msgId, LAST_MESSAGE_ID) || DateTime.now().offset(DateField.MINUTE, -3).isAfter(messageSendTime)) {    //重复消息或者延迟消息
				throw new AssertionException(ErrorMessage.MESSAGE_SEND_FAILED, "message not found.");
			}
			JSONObject textObj = message.getJSONObject("text");
			cardMsg.setReceiveId(message.getString("external_userid"));
			cardMsg.setQuestion(textObj.getString("content"));
			extra.setMsgId(msgId);
			// The id is recorded only after the message passes the checks above.
			CacheHelper.put(LAST_MESSAGE_ID_KEY, msgId);
			// The stored cursor is the one sent in the final request, because next_cursor is read
			// only while has_more is non-zero. A blank cursor leaves the earlier cached one in
			// place.
			if (StringUtils.isNotBlank(NEXT_CURSOR)) {
				CacheHelper.put(NEXT_CURSOR_KEY, NEXT_CURSOR);
			}
		} else {
			throw new AssertionException(ErrorMessage.MESSAGE_SEND_FAILED, "message not found.");
		}
	}

	/**
	 * Routes on the extra's customer-service flag. Customer-service messages reply through
	 * kf/send_msg from the account; all others go through the application message API.
	 */
	public static void sendMsg(SendCardMsg cardMsg, String receiveId, String sendMsg) {
		if (cardMsg.getExtra().isKeFuMsg()) {
			sendKeFuMsg(cardMsg, receiveId, sendMsg);
		} else {
			sendAppMsg(cardMsg.getConfig(), receiveId, sendMsg);
		}
	}


	/**
	 * Sends a text reply tied to a welcome code from an event. A non-zero errcode is only logged,
	 * so callers get no signal of a server-side rejection.
	 */
	public static void sendWellcomeMsg(SendCardMsg cardMsg, String welcomeCode, String sendMsg) {
		AiThirdPartyConfig config = cardMsg.getConfig();
		ApiResult<String> tokenResp = getAccessToken(config.getCorpId(), config.getAppSecret());
		if (!tokenResp.isOk()) {
			throw new AssertionException(tokenResp.getErrMsg());
		}
		String token = tokenResp.getData();

		String url = "https://qyapi.weixin.qq.com/cgi-bin/kf/send_msg_on_event?access_token=" + token;

		JSONObject requestBody = new JSONObject();
		requestBody.put("code", welcomeCode);
		requestBody.put("msgtype", "text");
		requestBody.put("text", new JSONObject().fluentPut("content", sendMsg));

		String resp = HttpRequest.post(url)
				.body(requestBody.toJSONString(new JSONWriter.Feature[0]))
				.timeout(5000)
				.execute().body();

		JSONObject response = JSON.parseObject(resp);
		if (!Objects.equals(response.getInteger("errcode"), 0)) {
			logger.error("qywx send_msg_on_event error:{}", resp);
		}
	}

	public static void sendKeFuMsg(SendCardMsg cardMsg, String receiveId, String sendMsg) {
		AiThirdPartyConfig config = cardMsg.getConfig();
		AiThirdPartyMsgExtra extra = cardMsg.getExtra();
		ApiResult<String> tokenResp = getAccessToken(config.getCorpId(), config.getAppSecret());
		if (!tokenResp.isOk()) {
			throw new AssertionException(tokenResp.getErrMsg());
		}
		String token = tokenResp.getData();

		String url = "https://qyapi.weixin.qq.com/cgi-bin/kf/send_msg?access_token=" + token;

		JSONObject requestBody = new JSONObject();
		requestBody.put("touser", receiveId);
		requestBody.put("open_kfid", extra.getOpenKfId());
		requestBody.put("msgtype", "text");
		requestBody.put("text", new JSONObject().fluentPut("content", sendMsg));

		String resp = HttpRequest.post(url)
				.body(requestBody.toJSONString(new JSONWriter.Feature[0]))
				.timeout(5000)
				.execute().body();

		JSONObject response = JSON.parseObject(resp);
		if (!Objects.equals(response.getInteger("errcode"), 0)) {
			logger.error("qywx send msg error:{}", resp);
			String errMsg = response.getString("errmsg");
			throw new AssertionException(ErrorMessage.MESSAGE_SEND_FAILED, errMsg);
		}
	}

	/**
	 * Sends markdown through the application message API, using the config's app key as agentid;
	 * it needs no open_kfid.
	 */
	public static void sendAppMsg(AiThirdPartyConfig config, String receiveId, String sendMsg) {
		ApiResult<String> tokenResp = getAccessToken(config.getCorpId(), config.getAppSecret());
		if (!tokenResp.isOk()) {
			throw new AssertionException(tokenResp.getErrMsg());
		}
		String token = tokenResp.getData();
		String url = "https://qyapi.weixin.qq.com/cgi-bin/message/send?access_token=" + token;
		WecomSendMessage message = new WecomSendMessage();
		message.setMsgtype("markdown");
		message.setTouser(receiveId);
		message.setAgentid(config.getAppKey());
		message.setMarkdown(new WecomSendMessage.WecomMarkdownContent(sendMsg));
		String resp = HttpRequest.post(url)
				.body(JSON.toJSONString(message))
				.timeout(5000)
				.execute().body();
		JSONObject response = JSON.parseObject(resp);
		if (!Objects.equals(response.getInteger("errcode"), 0)) {
			logger.error("qywx send msg error:{}", resp);
			String errMsg = response.getString("errmsg");
			throw new AssertionException(ErrorMessage.MESSAGE_SEND_FAILED, errMsg);
		}
	}
}
