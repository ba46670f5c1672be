/*
 * Records one user's activity counts for a space and page on a given dt, mapped by MyBatis-Plus to
 * wiki_statistics_action_flow. Each counter (pages created, pages edited, visits, zanNum,
 * favorites and comments) is a separate Integer, so a row can carry any mix of them. No arithmetic
 * happens here: the entity stores whatever totals the caller sets, and its setters return this for
 * chaining.
 */
package com.telrevel.doc.data.repository.manage.entity;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;

import java.io.Serializable;

/**
 * <p>
 * 统计-用户操作流水
 * </p>
 *
 */
@TableName("wiki_statistics_action_flow")
public class WikiStatisticsActionFlow implements Serializable {
    private static final long serialVersionUID = 1L;
    /**
     * Auto-increment key assigned by the database on insert; it is null until then.
     */
    @TableId(value = "id", type = IdType.AUTO)
    private Long id;

    // 用户ID
    private Long userId;

    // 空间ID
    private Long spaceId;

    // 页面ID
    private Long pageId;

    // 创建页面数量
    private Integer createPageNum;

    // 编辑页面数量
    private Integer updatePageNum;

    // 访问次数
    private Integer visitCount;

    // 赞次数
    private Integer zanNum;

    // 收藏次数
    private Integer favoriteNum;

    // 评论次数
    private Integer commentNum;

    // 日期
    private Integer dt;

    public Long getId() {
        return id;
    }

    public Long getUserId() {
        return userId;
    }

    public Long getSpaceId() {
        return spaceId;
    }

    public Long getPageId() {
        return pageId;
    }

    /**
     * The counters are boxed Integers, so an unset one reads as null rather than 0, and unboxing
     * it into an int throws NullPointerException.
     */
    public Integer getCreatePageNum() {
        return createPageNum;
    }

    public Integer getUpdatePageNum() {
        return updatePageNum;
    }

    public Integer getVisitCount() {
        return visitCount;
    }

    public Integer getZanNum() {
        return zanNum;
    }

    public Integer getFavoriteNum() {
        return favoriteNum;
    }

    public Integer getCommentNum() {
        return commentNum;
    }

    /**
     * dt is an Integer whose format is not fixed here, and the class never converts it.
     */
    public Integer getDt() {
        return dt;
    }

    public WikiStatisticsActionFlow setId(Long id) {
        this.id = id;
        return this;
    }

    public WikiStatisticsActionFlow setUserId(Long userId) {
        this.userId = userId;
        return this;
    }

    public WikiStatisticsActionFlow setSpaceId(Long spaceId) {
        this.spaceId = spaceId;
        return this;
    }

    public WikiStatisticsActionFlow setPageId(Long pageId) {
        this.pageId = pageId;
        return this;
    }

    public WikiStatisticsActionFlow setCreatePageNum(Integer createPageNum) {
        this.createPageNum = createPageNum;
        return this;
    }

    public WikiStatisticsActionFlow setUpdatePageNum(Integer updatePageNum) {
        this.updatePageNum = updatePageNum;
        return this;
    }

    public WikiStatisticsActionFlow setVisitCount(Integer visitCount) {
        this.visitCount = visitCount;
        return this;
    }

    public WikiStatisticsActionFlow setZanNum(Integer zanNum) {
        this.zanNum = zanNum;
        return this;
    }

    public WikiStatisticsActionFlow setFavoriteNum(Integer favoriteNum) {
        this.favoriteNum = favoriteNum;
        return this;
    }

    public WikiStatisticsActionFlow setCommentNum(Integer commentNum) {
        this.commentNum = commentNum;
        return this;
    }

    public WikiStatisticsActionFlow setDt(Integer dt) {
        this.dt = dt;
        return this;
    }
}
