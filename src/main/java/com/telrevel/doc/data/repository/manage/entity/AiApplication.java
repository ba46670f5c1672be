/*
 * Maps one row of ai_application, the stored configuration of one AI application. It holds the
 * uuid, name and description, the prompt and opening text, linked knowledge spaces, icons, a
 * fallback answer, on/off switches, a history limit, flow content, display settings and audit
 * columns. Every field is a plain value with a getter and a chainable setter. Nothing is checked
 * or derived here, so flags stay raw Integers and the space list stays a raw string. The numeric
 * id and the uuid string are separate identifiers, and setting one does not set the other.
 */
package com.telrevel.doc.data.repository.manage.entity;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;

import java.io.Serializable;
import java.util.Date;

/**
 * Binds the class to its table; only id has an explicit column annotation, and the other fields
 * map by name.
 */
@TableName(value = "ai_application")
public class AiApplication implements Serializable {
    /**
     * Kept fixed so serialized instances stay readable after compatible field changes.
     */
    private static final long serialVersionUID = 1L;
    /**
     * 自增id
     */
    @TableId(value = "id", type = IdType.AUTO)
    private Long id;
    /**
     * 应用UUID
     */
    private String uuid;
    /**
     * 应用名称
     */
    private String appName;
    /**
     * 应用描述
     */
    private String appDesc;
    /**
     * 提示语
     */
    private String promptText;
    /**
     * 开场白
     */
    private String prologueText;
    /**
     * 知识空间，多个空间用逗号分隔
     */
    private String spaceIds;
    /**
     * 会话框图标
     */
    private String chatIcon;
    /**
     * 入口框图标
     */
    private String entranceIcon;
    /**
     * 无引用内容的回答
     */
    private String noRefAnswer;
    /**
     * 分享状态，1允许分享 0不允许分享
     */
    private Integer shareStatus;
    /**
     * 是否需要登录后使用，1需要登录 0无需登录
     */
    private Integer loginRequired;
    /**
     * 是否开启深度思考，1允许深度思考 0不允许深度思考
     */
    private Integer enableDeepThink;
    /**
     * 开发模式，1开发者模式 0用户模式
     */
    private Integer developMode;
    /**
     * 应用支持的最大的历史会话条数
     */
    private Integer historyChatNum;
    /**
     * 流程内容
     */
    private String flowContent;
    /**
     * 显示的语言
     */
    private String displayLanguage;
    /**
     * 用户侧颜色
     */
    private String userColor;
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
     * 修改用户
     */
    private Long modifyUserId;
    /**
     * 修改用户名称
     */
    private String modifyUser;
    /**
     * 是否有效：1有效 0无效
     */
    private Integer yn;
    public Long getId() {
        return id;
    }
    public String getUuid() {
        return uuid;
    }
    public String getAppName() {
        return appName;
    }
    public String getAppDesc() {
        return appDesc;
    }
    public String getPromptText() {
        return promptText;
    }
    public String getPrologueText() {
        return prologueText;
    }
    /**
     * Returns the comma-separated string as stored, so splitting it into ids falls to the caller;
     * for example "3,7" comes back as that one string, not as two numbers. Null, empty or
     * malformed values are returned unchanged.
     */
    public String getSpaceIds() {
        return spaceIds;
    }
    public String getChatIcon() {
        return chatIcon;
    }
    public String getEntranceIcon() {
        return entranceIcon;
    }
    public String getNoRefAnswer() {
        return noRefAnswer;
    }
    /**
     * shareStatus, loginRequired, enableDeepThink and developMode are all nullable Integers; a
     * test such as getShareStatus() == 1 unboxes the value and throws NullPointerException on
     * null, so check for null first.
     */
    public Integer getShareStatus() {
        return shareStatus;
    }
    public Integer getLoginRequired() {
        return loginRequired;
    }
    public Integer getEnableDeepThink() {
        return enableDeepThink;
    }
    public Integer getDevelopMode() {
        return developMode;
    }
    /**
     * Not bounded here: zero, negative or null values reach callers exactly as stored.
     */
    public Integer getHistoryChatNum() {
        return historyChatNum;
    }
    /**
     * Returned as an opaque string; this class neither parses nor checks its structure.
     */
    public String getFlowContent() {
        return flowContent;
    }
    public String getDisplayLanguage() {
        return displayLanguage;
    }
    public String getUserColor() {
        return userColor;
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
    public Long getModifyUserId() {
        return modifyUserId;
    }
    public String getModifyUser() {
        return modifyUser;
    }
    public Integer getYn() {
        return yn;
    }
    public AiApplication setId(Long id) {
        this.id = id;
        return this;
    }
    public AiApplication setUuid(String uuid) {
        this.uuid = uuid;
        return this;
    }
    public AiApplication setAppName(String appName) {
        this.appName = appName;
        return this;
    }
    public AiApplication setAppDesc(String appDesc) {
        this.appDesc = appDesc;
        return this;
    }
    public AiApplication setPromptText(String promptText) {
        this.promptText = promptText;
        return this;
    }
    public AiApplication setPrologueText(String prologueText) {
        this.prologueText = prologueText;
        return this;
    }
    /**
     * Stores the string exactly as given, so the caller must join ids with commas first; passing
     * "3, 7" keeps the space.
     */
    public AiApplication setSpaceIds(String spaceIds) {
        this.spaceIds = spaceIds;
        return this;
    }
    public AiApplication setChatIcon(String chatIcon) {
        this.chatIcon = chatIcon;
        return this;
    }
    public AiApplication setEntranceIcon(String entranceIcon) {
        this.entranceIcon = entranceIcon;
        return this;
    }
    public AiApplication setNoRefAnswer(String noRefAnswer) {
        this.noRefAnswer = noRefAnswer;
        return this;
    }
    public AiApplication setShareStatus(Integer shareStatus) {
        this.shareStatus = shareStatus;
        return this;
    }
    public AiApplication setLoginRequired(Integer loginRequired) {
        this.loginRequired = loginRequired;
        return this;
    }
    public AiApplication setEnableDeepThink(Integer enableDeepThink) {
        this.enableDeepThink = enableDeepThink;
        return this;
    }
    public AiApplication setDevelopMode(Integer developMode) {
        this.developMode = developMode;
        return this;
    }
    public AiApplication setHistoryChatNum(Integer historyChatNum) {
        this.historyChatNum = historyChatNum;
        return this;
    }
    public AiApplication setFlowContent(String flowContent) {
        this.flowContent = flowContent;
        return this;
    }
    public AiApplication setDisplayLanguage(String displayLanguage) {
        this.displayLanguage = displayLanguage;
        return this;
    }
    /**
     * Stored as given with no format check, so any colour syntax is up to the caller.
     */
    public AiApplication setUserColor(String userColor) {
        this.userColor = userColor;
        return this;
    }
    /**
     * Keeps the caller's Date reference, not a copy, so mutating that Date afterwards also changes
     * this entity.
     */
    public AiApplication setCreated(Date created) {
        this.created = created;
        return this;
    }
    public AiApplication setCreateUserId(Long createUserId) {
        this.createUserId = createUserId;
        return this;
    }
    public AiApplication setCreateUser(String createUser) {
        this.createUser = createUser;
        return this;
    }
    public AiApplication setModified(Date modified) {
        this.modified = modified;
        return this;
    }
    public AiApplication setModifyUserId(Long modifyUserId) {
        this.modifyUserId = modifyUserId;
        return this;
    }
    public AiApplication setModifyUser(String modifyUser) {
        this.modifyUser = modifyUser;
        return this;
    }
    public AiApplication setYn(Integer yn) {
        this.yn = yn;
        return this;
    }
}
