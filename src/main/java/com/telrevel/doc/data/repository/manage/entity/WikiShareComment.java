/*
 * Carries one comment left on a shared wiki page, mapped by MyBatis-Plus to the wiki_share_comment
 * table. It links the comment to a space and a page, records the selected text, the feedback type
 * and a processing status, and holds the comment body. The class has no logic. Each setter stores
 * its argument and returns this, so a row can be built in one chained expression, and each getter
 * returns the stored value unchanged.
 */
package com.telrevel.doc.data.repository.manage.entity;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;

import java.io.Serializable;
import java.util.Date;

/**
 * <p>
 * Wiki知识库分享-分享评论
 * </p>
 *
 */
@TableName("wiki_share_comment")
public class WikiShareComment implements Serializable {
    private static final long serialVersionUID = 1L;
    /**
     * Filled by the database's auto-increment on insert, so a new comment has a null id until it
     * is saved; call setId when the entity must point at an existing row.
     */
    @TableId(value = "id", type = IdType.AUTO)
    private Long id;

    // 空间ID
    private Long spaceId;

    // 页面ID
    private Long pageId;

    // 评论链接
    private String commentUrl;

    //整合评价
    private String integrateUuid;

    // 选中文字
    private String selectText;

    // 反馈类型
    private Integer feedbackType;

    // 处理状态
    private Integer processStatus;

    // 评论内容
    private String commentText;

    // 创建时间
    private Date created;

    public Long getId() {
        return id;
    }

    public Long getSpaceId() {
        return spaceId;
    }

    public Long getPageId() {
        return pageId;
    }

    public String getCommentUrl() {
        return commentUrl;
    }

    public String getIntegrateUuid() {
        return integrateUuid;
    }

    public String getSelectText() {
        return selectText;
    }

    /**
     * feedbackType and processStatus are plain Integers and no codes are defined for them here, so
     * any value, or null, is stored as given.
     */
    public Integer getFeedbackType() {
        return feedbackType;
    }

    public Integer getProcessStatus() {
        return processStatus;
    }

    public String getCommentText() {
        return commentText;
    }

    public Date getCreated() {
        return created;
    }

    public WikiShareComment setId(Long id) {
        this.id = id;
        return this;
    }

    public WikiShareComment setSpaceId(Long spaceId) {
        this.spaceId = spaceId;
        return this;
    }

    public WikiShareComment setPageId(Long pageId) {
        this.pageId = pageId;
        return this;
    }

    public WikiShareComment setCommentUrl(String commentUrl) {
        this.commentUrl = commentUrl;
        return this;
    }

    public WikiShareComment setIntegrateUuid(String integrateUuid) {
        this.integrateUuid = integrateUuid;
        return this;
    }

    public WikiShareComment setSelectText(String selectText) {
        this.selectText = selectText;
        return this;
    }

    public WikiShareComment setFeedbackType(Integer feedbackType) {
        this.feedbackType = feedbackType;
        return this;
    }

    public WikiShareComment setProcessStatus(Integer processStatus) {
        this.processStatus = processStatus;
        return this;
    }

    public WikiShareComment setCommentText(String commentText) {
        this.commentText = commentText;
        return this;
    }

    /**
     * This class does not fill created itself; the entity holds whatever Date the caller passes,
     * including null.
     */
    public WikiShareComment setCreated(Date created) {
        this.created = created;
        return this;
    }
}
