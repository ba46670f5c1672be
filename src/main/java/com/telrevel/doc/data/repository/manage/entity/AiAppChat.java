/*
 * Maps one row of ai_app_chat, a conversation with an AI application, keyed by an auto-increment
 * id. Each row also carries an application id, user and chat UUIDs, a title, per-chat counters, a
 * new-user flag and audit columns. The class holds no logic: values pass unchanged between its
 * fields and MyBatis-Plus, and each setter returns this so a chat can be built in one chained
 * call. It records only the creating user and has no modifying-user columns.
 */
package com.telrevel.doc.data.repository.manage.entity;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;

import java.io.Serializable;
import java.util.Date;

/**
 * AI应用会话
 */
@TableName(value = "ai_app_chat")
public class AiAppChat implements Serializable {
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
     * 摘要
     */
    private String abstractTitle;
    /**
     * Nullable Integer; nothing here starts it at zero, so a freshly built object holds null until
     * a caller sets it.
     */
    private Integer chatNum;
    /**
     * As an Integer this caps a total at 2,147,483,647, so summing larger totals into it needs a
     * wider type.
     */
    private Integer usageTokens;
    /**
     * 是否是新用户
     */
    private Integer newUserFlag;
    /**
     * 创建日期
     */
    private Date created;
    /**
     * 创建用户
     */
    private Long createUserId;
    /**
     * 创建用户名称
     */
    private String createUser;
    /**
     * 修改日期
     */
    private Date modified;
    /**
     * 是否有效 1有效 0无效
     */
    private Integer yn;
    public Long getId() {
        return id;
    }
    /**
     * A Long of the same type as AiApplication's id, kept by value only; no join or foreign key is
     * declared in this class.
     */
    public Long getAppId() {
        return appId;
    }
    public String getUserUuid() {
        return userUuid;
    }
    public String getChatUuid() {
        return chatUuid;
    }
    public String getAbstractTitle() {
        return abstractTitle;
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
    public Date getCreated() {
        return created;
    }
    public Long getCreateUserId() {
        return createUserId;
    }
    public String getCreateUser() {
        return createUser;
    }
    public Date getModified() {
        return modified;
    }
    public Integer getYn() {
        return yn;
    }
    public AiAppChat setId(Long id) {
        this.id = id;
        return this;
    }
    public AiAppChat setAppId(Long appId) {
        this.appId = appId;
        return this;
    }
    public AiAppChat setUserUuid(String userUuid) {
        this.userUuid = userUuid;
        return this;
    }
    public AiAppChat setChatUuid(String chatUuid) {
        this.chatUuid = chatUuid;
        return this;
    }
    public AiAppChat setAbstractTitle(String abstractTitle) {
        this.abstractTitle = abstractTitle;
        return this;
    }
    /**
     * Replaces the count outright rather than adding to it, so a caller that increments must read,
     * add and set.
     */
    public AiAppChat setChatNum(Integer chatNum) {
        this.chatNum = chatNum;
        return this;
    }
    public AiAppChat setUsageTokens(Integer usageTokens) {
        this.usageTokens = usageTokens;
        return this;
    }
    public AiAppChat setNewUserFlag(Integer newUserFlag) {
        this.newUserFlag = newUserFlag;
        return this;
    }
    public AiAppChat setCreated(Date created) {
        this.created = created;
        return this;
    }
    public AiAppChat setCreateUserId(Long createUserId) {
        this.createUserId = createUserId;
        return this;
    }
    public AiAppChat setCreateUser(String createUser) {
        this.createUser = createUser;
        return this;
    }
    public AiAppChat setModified(Date modified) {
        this.modified = modified;
        return this;
    }
    public AiAppChat setYn(Integer yn) {
        this.yn = yn;
        return this;
    }
}
