/*
 * Holds one day's statistics for a single page, mapped by MyBatis-Plus to wiki_statistics_page_dt.
 * The row stores visitor and visit counts, comment, zanNum and favorite counts, and the page name
 * beside its ids. dt keeps the date as an Integer and showDt keeps a display string. The class
 * never derives one from the other, so both must be set. Setters return this for chaining.
 */
package com.telrevel.doc.data.repository.manage.entity;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;

import java.io.Serializable;

/**
 * <p>
 * 每日统计-页面
 * </p>
 *
 */
@TableName("wiki_statistics_page_dt")
public class WikiStatisticsPageDt implements Serializable {
    private static final long serialVersionUID = 1L;
    /**
     * Auto-increment key assigned on insert; it stays null on a row that has not yet been saved.
     */
    @TableId(value = "id", type = IdType.AUTO)
    private Long id;

    // 空间ID
    private Long spaceId;

    // 页面ID
    private Long pageId;

    // 页面名称
    private String pageName;

    // 访客数
    private Integer visitUserNum;

    // 访问次数
    private Integer visitCount;

    // 评论次数
    private Integer commentNum;

    // 赞次数
    private Integer zanNum;

    // 收藏次数
    private Integer favoriteNum;

    // 日期
    private Integer dt;

    // 显示的日期
    private String showDt;

    public Long getId() {
        return id;
    }

    public Long getSpaceId() {
        return spaceId;
    }

    public Long getPageId() {
        return pageId;
    }

    /**
     * pageName is kept in the row beside pageId, and this class does not refresh it from the page.
     */
    public String getPageName() {
        return pageName;
    }

    /**
     * visitUserNum and visitCount are separate counters, and nothing here enforces any relation
     * between them.
     */
    public Integer getVisitUserNum() {
        return visitUserNum;
    }

    public Integer getVisitCount() {
        return visitCount;
    }

    public Integer getCommentNum() {
        return commentNum;
    }

    public Integer getZanNum() {
        return zanNum;
    }

    public Integer getFavoriteNum() {
        return favoriteNum;
    }

    public Integer getDt() {
        return dt;
    }

    public String getShowDt() {
        return showDt;
    }

    public WikiStatisticsPageDt setId(Long id) {
        this.id = id;
        return this;
    }

    public WikiStatisticsPageDt setSpaceId(Long spaceId) {
        this.spaceId = spaceId;
        return this;
    }

    public WikiStatisticsPageDt setPageId(Long pageId) {
        this.pageId = pageId;
        return this;
    }

    public WikiStatisticsPageDt setPageName(String pageName) {
        this.pageName = pageName;
        return this;
    }

    public WikiStatisticsPageDt setVisitUserNum(Integer visitUserNum) {
        this.visitUserNum = visitUserNum;
        return this;
    }

    public WikiStatisticsPageDt setVisitCount(Integer visitCount) {
        this.visitCount = visitCount;
        return this;
    }

    public WikiStatisticsPageDt setCommentNum(Integer commentNum) {
        this.commentNum = commentNum;
        return this;
    }

    public WikiStatisticsPageDt setZanNum(Integer zanNum) {
        this.zanNum = zanNum;
        return this;
    }

    public WikiStatisticsPageDt setFavoriteNum(Integer favoriteNum) {
        this.favoriteNum = favoriteNum;
        return this;
    }

    public WikiStatisticsPageDt setDt(Integer dt) {
        this.dt = dt;
        return this;
    }

    /**
     * showDt is free text set by the caller; setDt does not touch it, so the two can drift apart
     * if only one is updated.
     */
    public WikiStatisticsPageDt setShowDt(String showDt) {
        this.showDt = showDt;
        return this;
    }
}
