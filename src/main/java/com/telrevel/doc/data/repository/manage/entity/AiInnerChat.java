/*
 * Maps one row of ai_inner_chat, a conversation tied to a knowledge space rather than to an
 * application id. Each row carries user and chat UUIDs, a title, counters, a new-user flag, the
 * space's id and uuid, an integrate uuid and audit columns. It pairs the chat fields of AiAppChat
 * with the space and integration fields of AiAnswerRecord, and it has no appId. Like the other
 * entities it only stores values, and each setter returns this for chaining.
 */
package com.telrevel.doc.data.repository.manage.entity;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;

import java.io.Serializable;
import java.util.Date;

/**
 * Table binding; the class name plays no part in the mapping, so only this string must match the
 * schema.
 */
@TableName(value = "ai_inner_chat")
public class AiInnerChat implements Serializable {
    private static final long serialVersionUID = 1L;
    /**
     * 自增id
     */
    @TableId(value = "id", type = IdType.AUTO)
    private Long id;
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
     * Nullable Integer; a new object holds null here, not zero, until a caller sets it.
     */
    private Integer chatNum;
    /**
     * Integer limits a total to 2,147,483,647, and the setter replaces the value rather than
     * adding to it.
     */
    private Integer usageTokens;
    /**
     * 是否是新用户
     */
    private Integer newUserFlag;
    /**
     * 空间uuid
     */
    private String spaceUuid;
    /**
     * 空间id
     */
    private Long spaceId;
    /**
     * 应用uuid或会话uuid
     */
    private String integrateUuid;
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
    /**
     * spaceUuid and spaceId are stored independently, and nothing here keeps them pointing at the
     * same space, so set both together.
     */
    public String getSpaceUuid() {
        return spaceUuid;
    }
    public Long getSpaceId() {
        return spaceId;
    }
    /**
     * This class has no field saying which kind of uuid is held; AiAnswerRecord has questionFrom
     * for that, but this entity does not.
     */
    public String getIntegrateUuid() {
        return integrateUuid;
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
    public AiInnerChat setId(Long id) {
        this.id = id;
        return this;
    }
    public AiInnerChat setUserUuid(String userUuid) {
        this.userUuid = userUuid;
        return this;
    }
    public AiInnerChat setChatUuid(String chatUuid) {
        this.chatUuid = chatUuid;
        return this;
    }
    public AiInnerChat setAbstractTitle(String abstractTitle) {
        this.abstractTitle = abstractTitle;
        return this;
    }
    public AiInnerChat setChatNum(Integer chatNum) {
        this.chatNum = chatNum;
        return this;
    }
    public AiInnerChat setUsageTokens(Integer usageTokens) {
        this.usageTokens = usageTokens;
        return this;
    }
    public AiInnerChat setNewUserFlag(Integer newUserFlag) {
        this.newUserFlag = newUserFlag;
        return this;
    }
    public AiInnerChat setSpaceUuid(String spaceUuid) {
        this.spaceUuid = spaceUuid;
        return this;
    }
    public AiInnerChat setSpaceId(Long spaceId) {
        this.spaceId = spaceId;
        return this;
    }
    public AiInnerChat setIntegrateUuid(String integrateUuid) {
        this.integrateUuid = integrateUuid;
        return this;
    }
    /**
     * Keeps the caller's Date reference rather than a copy, so later changes to that object show
     * up here.
     */
    public AiInnerChat setCreated(Date created) {
        this.created = created;
        return this;
    }
    public AiInnerChat setCreateUserId(Long createUserId) {
        this.createUserId = createUserId;
        return this;
    }
    public AiInnerChat setCreateUser(String createUser) {
        this.createUser = createUser;
        return this;
    }
    public AiInnerChat setModified(Date modified) {
        this.modified = modified;
        return this;
    }
    public AiInnerChat setYn(Integer yn) {
        this.yn = yn;
        return this;
    }
}
