/*
 * Calls Feishu open APIs to get a tenant access token and to drive a streaming card. The card is
 * created as an entity, sent to a chat, updated in place, and then taken out of streaming mode.
 * Tokens are cached in a static map keyed by app id and secret, with the same 120-second margin as
 * the DingTalk token cache. Every method except getAccessToken throws AssertionException carrying
 * the response msg when code is not 0. The card id in msgParam is expected to be the one returned
 * by createCard.
 */
package com.telrevel.doc.chat.bot;

import cn.hutool.core.date.DateField;
import cn.hutool.core.date.DateTime;
import cn.hutool.http.HttpRequest;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONObject;
import com.telrevel.doc.ai.chat2.SendCardMsg;
import com.telrevel.doc.release.IdGenerator;
import com.telrevel.doc.release.MessageUtil;
import com.telrevel.doc.x.assertion.AssertionException;
import com.telrevel.doc.x.result.ApiResult;
import com.telrevel.doc.enums.ErrorMessage;

import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 飞书api
 */
public class FeishuCardApi {
  private static final Logger logger = LoggerFactory.getLogger(FeishuCardApi.class);

  private static Map<String, AccessTokenInfo> appMap = new ConcurrentHashMap<>();

  /**
   * Synchronized on the class, so only one caller refreshes at a time. A nonzero code returns a
   * warn result carrying Feishu's msg, and nothing is cached.
   */
  public static synchronized ApiResult<String> getAccessToken(String appId, String appSecret) {
    String cacheKey = appId + "_" + appSecret;
    AccessTokenInfo info = appMap.get(cacheKey);
    if (info != null && info.getExpireEndTime() > DateTime.now().getTime() && Objects.equals(info.getLastKey(), cacheKey)) {
      return ApiResult.ok(info.getAccessToken());
    }
    String url = "https://open.feishu.cn/open-apis/auth/v3/tenant_access_token/internal";
    JSONObject paramsMap = new JSONObject()
        .fluentPut("app_id", appId)
        .fluentPut("app_secret", appSecret);
    HttpRequest request = HttpRequest.post(url);
    String body = request
        .body(paramsMap.toJSONString())
        .header("Content-Type", "application/json")
        .timeout(5000).execute().body();
    JSONObject bodyObj = JSON.parseObject(body);
    // Read as a string, so a numeric 0 in the body compares equal to "0".
    String code = bodyObj.getString("code");
    if (!"0".equals(code)) {
      logger.error("feishu token获取失败：{}", body);
      String errorMsg = bodyObj.getString("msg");
      return ApiResult.warn(ErrorMessage.TOKEN_FETCH_FAILED, errorMsg);
    }
    // The expire field is in seconds. For example, 7200 caches the token for 7080 seconds. A
    // missing field gives 0, which makes the entry already expired.
    int expireIn = bodyObj.getIntValue("expire");
    String accessToken = bodyObj.getString("tenant_access_token");
    info = new AccessTokenInfo();
    info.setLastKey(cacheKey);
    info.setAccessToken(accessToken);
    // 缓存过期时间比实际有效期提前120秒
    info.setExpireEndTime(DateTime.now().offset(DateField.SECOND, (expireIn - 120)).getTime());
    appMap.put(cacheKey, info);
    return ApiResult.ok(accessToken);
  }


  /**
   * Builds a schema 2.0 card with streaming_mode on. Its single markdown element, with id
   * answering, shows the localized thinking text until the first update. Returns the new card_id.
   */
  public static String createCard(String accessToken) {
    String defaultMsg = MessageUtil.getMessage(ErrorMessage.AI_THINKING);
    String url = "https://open.feishu.cn/open-apis/cardkit/v1/cards";
    JSONObject paramsMap = new JSONObject()
        .fluentPut("type", "card_json")
        .fluentPut("data", "{\"schema\":\"2.0\",\"config\":{\"update_multi\":true,\"streaming_mode\":true},\"body\":{\"direction\":\"vertical\",\"padding\":\"12px 12px 12px 12px\",\"elements\":[{\"tag\":\"markdown\",\"content\":\"" + defaultMsg + "\",\"text_align\":\"left\",\"text_size\":\"heading\",\"margin\":\"0px 0px 0px 0px\",\"element_id\":\"answering\"}]}}");
    String body = HttpRequest.post(url)
        .header("Content-Type", "application/json; charset=utf-8")
        .header("Authorization", "Bearer " + accessToken)
        .body(paramsMap.toJSONString())
        .timeout(5000).execute().body();
    JSONObject bodyObj = JSON.parseObject(body);
    Integer code = bodyObj.getInteger("code");
    if (!Objects.equals(code, 0)) {
      logger.error("feishu create card error:{}", body);
      String errorMsg = bodyObj.getString("msg");
      throw new AssertionException(ErrorMessage.MESSAGE_SEND_FAILED, errorMsg);
    }
    return bodyObj.getJSONObject("data").getString("card_id");
  }

  public static void sendCardMsg(SendCardMsg msgParam) {
    // 构建卡片消息请求
    String url = "https://open.feishu.cn/open-apis/im/v1/messages?receive_id_type=chat_id";
    JSONObject paramsMap = new JSONObject()
        .fluentPut("receive_id", msgParam.getReceiveId())
        .fluentPut("msg_type", "interactive")
    .fluentPut("content", "{\"type\":\"card\",\"data\":{\"card_id\":\"" + msgParam.getCardId() + "\"}}");
    String body = HttpRequest.post(url)
        .header("Content-Type", "application/json; charset=utf-8")
        .header("Authorization", "Bearer " + msgParam.getAccessToken())
        .body(paramsMap.toJSONString())
        .timeout(5000).execute().body();
    JSONObject bodyObj = JSON.parseObject(body);
    Integer code = bodyObj.getInteger("code");
    if (!Objects.equals(code, 0)) {
      logger.error("feishu create card error:{}", body);
      String errorMsg = bodyObj.getString("msg");
      throw new AssertionException(ErrorMessage.MESSAGE_SEND_FAILED, errorMsg);
    }
  }

  /**
   * Replaces the full text of the answering element that createCard defined. The path fails if
   * that element id differs. Each call gets a fresh uuid, and the caller's sequence is passed
   * through unchanged.
   */
  public static void updateCardMsg(SendCardMsg msgParam, String content, Integer sequence) {
    String url = "https://open.feishu.cn/open-apis/cardkit/v1/cards/" + msgParam.getCardId() + "/elements/answering/content";
    JSONObject paramsMap = new JSONObject()
        .fluentPut("uuid", IdGenerator.uuid())
        .fluentPut("content", content)
        .fluentPut("sequence", sequence);
    String body = HttpRequest.put(url)
        .header("Content-Type", "application/json; charset=utf-8")
        .header("Authorization", "Bearer " + msgParam.getAccessToken())
        .body(paramsMap.toJSONString())
        .timeout(5000).execute().body();

    JSONObject bodyObj = JSON.parseObject(body);
    Integer code = bodyObj.getInteger("code");
    if (!Objects.equals(code, 0)) {
      logger.error("feishu update card error:{}", body);
      String errorMsg = bodyObj.getString("msg");
      throw new AssertionException(ErrorMessage.MESSAGE_SEND_FAILED, errorMsg);
    }

  }

  /**
   * Patches the card settings to turn streaming_mode off, ending the streaming state that
   * createCard turned on. The caller's sequence is sent as given.
   */
  public static void stopStreamOutput(SendCardMsg msgParam, Integer sequence) {
    String url = "https://open.feishu.cn/open-apis/cardkit/v1/cards/" + msgParam.getCardId() + "/settings";
    JSONObject paramsMap = new JSONObject()
        .fluentPut("uuid", IdGenerator.uuid())
        .fluentPut("settings", "{\"config\":{\"streaming_mode\":false}}")
        .fluentPut("sequence", sequence);
    String body = HttpRequest.patch(url)
        .header("Content-Type", "application/json; charset=utf-8")
        .header("Authorization", "Bearer " + msgParam.getAccessToken())
        .body(paramsMap.toJSONString())
        .timeout(5000).execute().body();
    JSONObject jsonObject = JSON.parseObject(body);
    Integer code = jsonObject.getInteger("code");
    if (!Objects.equals(code, 0)) {
      logger.error("stopStreamOutput error:{}", body);
      String errorMsg = jsonObject.getString("msg");
      throw new AssertionException(ErrorMessage.MESSAGE_SEND_FAILED, errorMsg);
    }
  }
}
