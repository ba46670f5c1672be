/*
 * Carries the parameters of a streaming chat request, from space, app and chat identifiers and the
 * question down to search, rerank and history settings. Lombok generates the accessors, but two
 * getters are written by hand: one parses the JSON urlParams string into a map, and the other
 * falls back from appChatUuid to chatUuid. Equality includes the parent's fields.
 */
package com.telrevel.doc.ai.chat2;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.TypeReference;
import com.telrevel.doc.openapi.param.OpenQueryParam;
import lombok.Data;
import lombok.EqualsAndHashCode;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

@Data
@EqualsAndHashCode(callSuper = true)
public class AiChatsStreamParam extends OpenQueryParam {

    /**
     * 命令空间名称
     */
    private String space;

    /**
     * 命令空间id
     */
    private Long spaceId;

    /**
     * 集成id
     */
    private String integrate;

    /**
     * 会话id
     */
    private String chatUuid;

    private String userUuid;

    /**
     * 目前是id
     */
    private String appUuid;


    /**
     * 目前是id
     */
    private String appChatUuid;

    /**
     * 问题
     */
    private String question;

    /**
     * 版本
     */
    private String version;


    private String token;

    private String userUniqueKey;

    /**
     * 自定义参数，用于app自定义参数传递
     */
    private String urlParams;

    /**
     * Parses urlParams as a JSON object of string values on every call, so '{"k":"v"}' gives
     * {k=v}. A null or blank string is not parsed and gives an immutable empty map instead.
     */
    public Map<String, String> getUrlParamsMap() {
        if (StringUtils.isBlank(this.urlParams)) {
            return Collections.emptyMap();
        }
        return JSON.parseObject(this.urlParams, new TypeReference<Map<String, String>>() {
        });
    }

    // appChatUuid为空时使用chatUuid
    public String getAppChatUuid() {
        // Returns appChatUuid unless it is null, empty or whitespace, in which case chatUuid is
        // returned. Callers therefore get a value when either field is set.
        return StringUtils.defaultIfBlank(this.appChatUuid, this.chatUuid);
    }

    @Deprecated
    public void setAppChatUuid(String appChatUuid) {
        this.appChatUuid = appChatUuid;
    }

    /**
     * true表示是模型调试窗口
     */
    private boolean fromDebug;

    /**
     * 是否来自OpenApi
     */
    private boolean fromOpenApi;

    //是否流式输出
    private boolean streamOutput;

    // 发起请求的客户端ip
    private String clientIP;

    private Long aiAnswerId;
    private Long aiChatId;
    private Long aiChatMsgId;
    private String promptText;
    private String noRefAnswer;
    private boolean aiSeniorMode;
    private boolean enableDeepThink;
    private Integer historyChatNum;
    private Integer searchNum;
    private String searchMode;
    private Float searchScore;
    private String flowContent;
    /**
     * Starts as an immutable empty map, so entries must come from assigning a new map through the
     * setter, not from putting into this one.
     */
    Map<String, List<ChatHistory>> historyMsg = Collections.emptyMap();
    private boolean enableRerank;
}
