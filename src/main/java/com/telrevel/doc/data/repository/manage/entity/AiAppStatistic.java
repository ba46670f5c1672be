/*
 * Maps one row of ai_app_statistic, a per-day record of an application's chat activity for one
 * user and chat. It repeats the counter fields and new-user flag of AiAppChat but swaps the audit
 * columns for a numeric day value. Like the other entities, it only stores values and returns this
 * from each setter.
 */
package com.telrevel.doc.data.repository.manage.entity;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;

import java.io.Serializable;

@TableName(value = "ai_app_statistic")
public class AiAppStatistic implements Serializable {
    private static final long serialVersionUID = 1L;
    /**
     * 自增id
     */
    @TableId(value = "id", type = IdType.AUTO)
    private Long id;
    /**
     * 应用id
     */
    private Long appId;
    /**
     * 用户uuid
     */
    private String userUuid;
    /**
     * 会话uuid
     */
    private String chatUuid;
    /**
     * Nullable Integer, as on AiAppChat; nothing here adds counters up or defaults them to zero.
     */
    private Integer chatNum;
    private Integer usageTokens;
    /**
     * 是否是新用户
     */
    private Integer newUserFlag;
    /**
     * 日期，格式：yyyyMMdd
     */
    private Integer dt;
    public Long getId() {
        return id;
    }
    public Long getAppId() {
        return appId;
    }
    public String getUserUuid() {
        return userUuid;
    }
    public String getChatUuid() {
        return chatUuid;
    }
    public Integer getChatNum() {
        return chatNum;
    }
    public Integer getUsageTokens() {
        return usageTokens;
    }
    public Integer getNewUserFlag() {
        return newUserFlag;
    }
    /**
     * Because the value is an Integer in yyyyMMdd form, eight-digit values sort in date order
     * numerically, so range filters can use plain integer comparison.
     */
    public Integer getDt() {
        return dt;
    }
    public AiAppStatistic setId(Long id) {
        this.id = id;
        return this;
    }
    public AiAppStatistic setAppId(Long appId) {
        this.appId = appId;
        return this;
    }
    public AiAppStatistic setUserUuid(String userUuid) {
        this.userUuid = userUuid;
        return this;
    }
    public AiAppStatistic setChatUuid(String chatUuid) {
        this.chatUuid = chatUuid;
        return this;
    }
    public AiAppStatistic setChatNum(Integer chatNum) {
        this.chatNum = chatNum;
        return this;
    }
    public AiAppStatistic setUsageTokens(Integer usageTokens) {
        this.usageTokens = usageTokens;
        return this;
    }
    public AiAppStatistic setNewUserFlag(Integer newUserFlag) {
        this.newUserFlag = newUserFlag;
        return this;
    }
    public AiAppStatistic setDt(Integer dt) {
        this.dt = dt;
        return this;
    }
}
