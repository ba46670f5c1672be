/*
 * Carries an AI application's settings to callers. The static from method builds it from the
 * stored AiApplication entity by copying each matching field one to one. It adds spaceList, a list
 * of WikiSpace records that from never fills, so that list stays null until it is set separately.
 */
package com.telrevel.doc.vo;

import com.telrevel.doc.data.repository.manage.entity.AiApplication;
import com.telrevel.doc.data.repository.manage.entity.WikiSpace;
import lombok.Data;

import java.io.Serializable;
import java.util.List;

@Data
public class AiApplicationDetail implements Serializable {
    /**
     * A fixed version id lets serialized copies be read back as long as the field set stays
     * compatible.
     */
    private static final long serialVersionUID = 1L;
    /** 主键 */
    private Long id;
    /** uuid */
    private String uuid;
    /** 名称 */
    private String appName;
    /** 描述 */
    private String appDesc;
    /** 提示语 */
    private String promptText;
    /** 开场白 */
    private String prologueText;
    /** 空间ID */
    private String spaceIds;
    /** 会话标题图标 */
    private String chatIcon;
    /** 应用入口图标 */
    private String entranceIcon;
    /** 未找到相关答案的回答 */
    private String noRefAnswer;
    /** 分享状态 */
    private Integer shareStatus;
    /** 是否必须登录使用 */
    private Integer loginRequired;
    /** 是否默认开启深度思考 */
    private Integer enableDeepThink;
    /** 开发模式 */
    private Integer developMode;
    /** 流程图内容 */
    private String flowContent;
    /** 展示语言 */
    private String displayLanguage;
    /** 用户对话框主色调 */
    private String userColor;
    /** 空间信息 */
    private List<WikiSpace> spaceList;
    
    private Integer historyChatNum;
    
    /**
     * Builds a new detail by copying the entity's values as they are, without conversion or
     * defaults. A null aiApplication throws NullPointerException at the first getter.
     */
    public static AiApplicationDetail from(AiApplication aiApplication) {
        AiApplicationDetail detail = new AiApplicationDetail();
        detail.setId(aiApplication.getId());
        detail.setUuid(aiApplication.getUuid());
        detail.setAppName(aiApplication.getAppName());
        detail.setAppDesc(aiApplication.getAppDesc());
        detail.setPromptText(aiApplication.getPromptText());
        detail.setPrologueText(aiApplication.getPrologueText());
        // spaceIds goes over unchanged as a string. Nothing here parses it or loads the spaces it
        // names into spaceList.
        detail.setSpaceIds(aiApplication.getSpaceIds());
        detail.setChatIcon(aiApplication.getChatIcon());
        detail.setEntranceIcon(aiApplication.getEntranceIcon());
        detail.setNoRefAnswer(aiApplication.getNoRefAnswer());
        detail.setShareStatus(aiApplication.getShareStatus());
        detail.setLoginRequired(aiApplication.getLoginRequired());
        detail.setEnableDeepThink(aiApplication.getEnableDeepThink());
        detail.setDevelopMode(aiApplication.getDevelopMode());
        detail.setFlowContent(aiApplication.getFlowContent());
        detail.setDisplayLanguage(aiApplication.getDisplayLanguage());
        detail.setHistoryChatNum(aiApplication.getHistoryChatNum());
        detail.setUserColor(aiApplication.getUserColor());
        return detail;
    }
}
