/*
 * Runs one DingTalk stream connection per app credential pair. Each connection listens for robot
 * messages and hands them to the chat service. initDingdingClient loads the matching third-party
 * configs, decrypts their secrets and registers each one through addClient. removeClient stops a
 * connection and drops it. Connections live in a concurrent map keyed by app key and secret, and
 * add/remove are synchronized on the manager so a pair is started at most once.
 */
package com.telrevel.doc.chat.bot;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONObject;
import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.dingtalk.open.app.api.OpenDingTalkClient;
import com.dingtalk.open.app.api.OpenDingTalkStreamClientBuilder;
import com.dingtalk.open.app.api.callback.OpenDingTalkCallbackListener;
import com.dingtalk.open.app.api.security.AuthClientCredential;
import com.telrevel.doc.ai.chat.AiChatService;
import com.telrevel.doc.ai.chat2.AiThirdPartyMsgExtra;
import com.telrevel.doc.data.repository.manage.entity.AiThirdPartyConfig;
import com.telrevel.doc.dingtalk.DingtalkPushEventParam;
import com.telrevel.doc.service.AiThirdPartyConfigService;
import com.telrevel.doc.util.SecurityUtil;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Resource;

import org.apache.commons.collections4.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Service;

@Service
public class DingTalkClientManager {
  private static Logger logger = LoggerFactory.getLogger(DingTalkClientManager.class);

  /**
   * Resolved lazily, so the chat service is only looked up when a message first arrives.
   */
  @Lazy
  @Resource
  AiChatService aiChatService;

  @Resource
  AiThirdPartyConfigService aiThirdPartyConfigService;

  /**
   * Holds only clients that started successfully, keyed by getCacheKey.
   */
  private final Map<String, OpenDingTalkClient> clientMap = new ConcurrentHashMap<>();

  public void initDingdingClient() {
    LambdaQueryWrapper<AiThirdPartyConfig> wrapper = new LambdaQueryWrapper<>();
    // Only rows with yn equal to 1 and third-party type 2 are loaded.
    wrapper.eq(AiThirdPartyConfig::getYn, 1);
    wrapper.eq(AiThirdPartyConfig::getThirdPartyType, 2);
    List<AiThirdPartyConfig> list = aiThirdPartyConfigService.list(wrapper);
    if (CollectionUtils.isEmpty(list)) {
      return;
    }
    for (AiThirdPartyConfig config : list) {
      // The try wraps each config on its own. A decrypt failure, or a start failure rethrown by
      // addClient, is logged and the remaining configs still get clients.
      try {
        String appSecret = SecurityUtil.decrypt(config.getAppSecret(), false);
        this.addClient(config.getAppKey(), appSecret);
      } catch (Exception e) {
        logger.error("Failed to initialize Dingding client", e);
      }
    }
  }

  public synchronized void addClient(String appKey, String appSecret) {
    String cacheKey = this.getCacheKey(appKey, appSecret);
    // A repeated add for the same pair returns without opening a second connection.
    if (clientMap.containsKey(cacheKey)) {
      return;
    }
    final OpenDingTalkClient client = OpenDingTalkStreamClientBuilder.custom()
        .credential(new AuthClientCredential(appKey, appSecret))
        .registerCallbackListener("/v1.0/im/bot/messages/get", (OpenDingTalkCallbackListener) robotMessage -> {
          // Round-trips the SDK message through JSON to map it onto the event type by field name.
          DingtalkPushEventParam event = JSON.parseObject(JSON.toJSONString(robotMessage), DingtalkPushEventParam.class);
          String senderStaffId = event.getSenderStaffId();
          // 群聊时以会话ID作为接收方
          if (Objects.equals(event.getConversationType(), 2)) {
            senderStaffId = event.getConversationId();
          }
          AiThirdPartyMsgExtra extra = AiThirdPartyMsgExtra.ofDingDing(event.getConversationType());
          aiChatService.chatsPush(event.getRobotCode(), senderStaffId, event.getText().getContent(), extra);
          // An empty JSON object is returned as the callback reply.
          return new JSONObject();
        }).build();
    try {
      // The client is started before it is stored. If start fails, nothing is cached, so a later
      // addClient for the same pair tries again.
      client.start();
    } catch (Exception e) {
      throw new RuntimeException("Failed to start DingTalk client", e);
    }
    clientMap.put(cacheKey, client);
  }

  public synchronized void removeClient(String appKey, String appSecret) {
    String cacheKey = this.getCacheKey(appKey, appSecret);
    // The entry is removed before stop. A stop failure is only logged, and the client is already
    // gone from the map.
    OpenDingTalkClient client = clientMap.remove(cacheKey);
    if (client != null) {
      try {
        client.stop();
      } catch (Exception e) {
        logger.error("Client stop error", e);
      }
    }
  }

  /**
   * Joins the two values with an underscore. For example, appId a and secret b give "a_b", the
   * same format both card APIs use for their token caches.
   */
  private String getCacheKey(String appId, String appSecret) {
    return appId + "_" + appSecret;
  }

}
