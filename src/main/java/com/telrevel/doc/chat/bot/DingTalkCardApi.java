/*
 * Wraps DingTalk's HTTP APIs for getting an app access token, creating and delivering a streaming
 * card, and streaming text into that card. Tokens are kept in a static map shared by every caller
 * and keyed by app key plus secret. createCard must run before updateCardMsg. createCard reads the
 * card template id from msgParam and then overwrites that field with the generated outTrackId,
 * which updateCardMsg sends as the card to update. Each request blocks for at most 5 seconds.
 */
package com.telrevel.doc.chat.bot;

import cn.hutool.core.date.DateField;
import cn.hutool.core.date.DateTime;
import cn.hutool.http.HttpRequest;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONArray;
import com.alibaba.fastjson2.JSONObject;
import com.telrevel.doc.data.repository.manage.entity.AiThirdPartyConfig;
import com.telrevel.doc.ai.chat2.SendCardMsg;
import com.telrevel.doc.release.IdGenerator;
import com.telrevel.doc.x.assertion.AssertionException;
import com.telrevel.doc.x.result.ApiResult;
import com.telrevel.doc.enums.ErrorMessage;

import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DingTalkCardApi {
  private static final Logger logger = LoggerFactory.getLogger(DingTalkCardApi.class);

  /**
   * Process-wide token cache. On refresh an entry is replaced, but entries are never removed, so
   * each distinct key/secret pair keeps one entry while the class is loaded.
   */
  private static Map<String, AccessTokenInfo> appMap = new ConcurrentHashMap<>();

  /**
   * Synchronized on the class, so concurrent callers with an expired token trigger a single
   * request and the rest then hit the fresh entry. A missing token gives a warn result instead of
   * an exception, and nothing is cached, so the next call fetches again.
   */
  public static synchronized ApiResult<String> getAccessToken(String appKey, String appSecret) {
    String cacheKey = appKey + "_" + appSecret;
    AccessTokenInfo info = appMap.get(cacheKey);
    // A cached token is reused only while its stored end time is still in the future.
    if (info != null && info.getExpireEndTime() > DateTime.now().getTime() && Objects.equals(info.getLastKey(), cacheKey)) {
      return ApiResult.ok(info.getAccessToken());
    }
    String url = "https://api.dingtalk.com/v1.0/oauth2/accessToken";
    JSONObject paramsMap = new JSONObject()
        .fluentPut("appKey", appKey)
        .fluentPut("appSecret", appSecret);
    HttpRequest request = HttpRequest.post(url);
    String body = request.header("Content-Type", "application/json")
        .body(paramsMap.toJSONString())
        .timeout(5000)
        .execute().body();
    JSONObject bodyObj = JSON.parseObject(body);
    String accessToken = bodyObj.getString("accessToken");
    if (StringUtils.isBlank(accessToken)) {
      logger.error("dingding token获取失败：{}", body);
      return ApiResult.warn(ErrorMessage.TOKEN_FETCH_FAILED);
    }
    // getIntValue yields 0 when expireIn is absent. The end time would then be 120 seconds in the
    // past, so every call refetches. With expireIn 7200 the token is reused for 7080 seconds.
    int expireIn = bodyObj.getIntValue("expireIn");
    info = new AccessTokenInfo();
    info.setLastKey(cacheKey);
    info.setAccessToken(accessToken);
    // 缓存过期时间比实际有效期提前120秒
    info.setExpireEndTime(DateTime.now().offset(DateField.SECOND, (expireIn - 120)).getTime());
    appMap.put(cacheKey, info);
    return ApiResult.ok(accessToken);
  }

  /**
   * Sends the whole text each time (isFull true) into the card's content variable, with a fresh
   * guid per call. The isFinalize and isError flags are passed through unchanged. A failure is
   * only logged, never thrown, so streaming goes on after a failed chunk.
   */
  public static void updateCardMsg(SendCardMsg msgParam, String content, boolean isFinalize, boolean isError) {
    String updateUrl = "https://api.dingtalk.com/v1.0/card/streaming";
    JSONObject paramsMap = new JSONObject()
        .fluentPut("outTrackId", msgParam.getCardId())
        .fluentPut("guid", IdGenerator.uuid())
        .fluentPut("key", "content")
        .fluentPut("content", content)
        .fluentPut("isFinalize", isFinalize)
        .fluentPut("isError", isError)
        .fluentPut("isFull", true);
    HttpRequest request = HttpRequest.put(updateUrl);
    request.header("Content-Type", "application/json; charset=utf-8");
    request.header("x-acs-dingtalk-access-token", msgParam.getAccessToken());
    String body = request.body(paramsMap.toJSONString())
        .timeout(5000)
        .execute().body();
    // Read as a string, so a JSON boolean true compares as "true". A missing field gives null and
    // is logged as an error.
    String success = JSON.parseObject(body).getString("success");
    if (!Objects.equals(success, "true")) {
      logger.info("dingding send msg error:{}", body);
    }
  }

  /**
   * Conversation type 1 delivers to a one-to-one robot space and type 2 to a group space. Any
   * other value, including null, throws before any request is sent.
   */
  public static void createCard(SendCardMsg msgParam) {
    String outTrackId = IdGenerator.uuid();
    Integer conversationType = msgParam.getExtra().getConversationType();
    String openSpaceId;
    String createUrl = "https://api.dingtalk.com/v1.0/card/instances/createAndDeliver";
    JSONObject paramsMap = new JSONObject()
        .fluentPut("cardTemplateId", msgParam.getCardId())
        .fluentPut("outTrackId", outTrackId)
        .fluentPut("callbackType", "STREAM")
        .fluentPut("cardData", JSON.parseObject("{\"cardParamMap\": {\"content\": \"\"}}"));
    if (Objects.equals(conversationType, 1)) {
      // The receiver id is appended to the space prefix. For example, receiver u1 gives
      // dtv1.card//IM_ROBOT.u1.
      openSpaceId = "dtv1.card//IM_ROBOT." + msgParam.getReceiveId();
      paramsMap.fluentPut("openSpaceId", openSpaceId)
          .fluentPut("imRobotOpenSpaceModel", new JSONObject().fluentPut("supportForward", true))
          .fluentPut("imRobotOpenDeliverModel", new JSONObject().fluentPut("spaceType", "IM_ROBOT"));
    } else if (Objects.equals(conversationType, 2)) {
      openSpaceId = "dtv1.card//IM_GROUP." + msgParam.getReceiveId();
      AiThirdPartyConfig config = msgParam.getConfig();
      paramsMap.fluentPut("openSpaceId", openSpaceId)
          .fluentPut("imGroupOpenSpaceModel", new JSONObject().fluentPut("supportForward", true))
          .fluentPut("imGroupOpenDeliverModel", new JSONObject().fluentPut("robotCode", config.getAppKey()));
    } else {
      throw new AssertionException("not support type");
    }
    HttpRequest request = HttpRequest.post(createUrl);
    request.header("Content-Type", "application/json; charset=utf-8");
    request.header("x-acs-dingtalk-access-token", msgParam.getAccessToken());
    String body = request.body(paramsMap.toJSONString())
        .timeout(5000)
        .execute().body();
    JSONObject bodyObj = JSON.parseObject(body);
    // There are three checks in a row: a missing result, an empty deliverResults, and an
    // unsuccessful first delivery. Each one logs the raw body and throws. Only the first delivery
    // result is checked.
    JSONObject result = bodyObj.getJSONObject("result");
    if (result == null) {
      logger.error("dingding create card result is null:{}", body);
      throw new AssertionException("dingding create card result is null");
    }
    JSONArray deliverResults = result.getJSONArray("deliverResults");
    if (deliverResults == null || deliverResults.isEmpty()) {
      logger.error("dingding create card deliverResults is null:{}", body);
      throw new AssertionException("dingding create card deliverResults is null");
    }
    JSONObject jsonObject = deliverResults.getJSONObject(0);
    boolean success = jsonObject.getBooleanValue("success");
    if (!success) {
      logger.error("dingding create card error:{}", body);
      String errorMsg = jsonObject.getString("errorMsg");
      throw new AssertionException(ErrorMessage.MESSAGE_SEND_FAILED, errorMsg);
    }
    // Replaces the template id with the tracking id. After this, passing the same msgParam to
    // createCard again would send the tracking id as the template id.
    msgParam.setCardId(outTrackId);
  }
}
