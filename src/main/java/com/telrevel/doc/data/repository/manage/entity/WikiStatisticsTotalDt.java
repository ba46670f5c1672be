/*
 * Holds one day's totals for a whole space, mapped by MyBatis-Plus to wiki_statistics_total_dt.
 * Besides the visit, comment, zanNum and favorite counters that the per-page table also has, it
 * keeps totalPageNum and the number of pages created and edited for the row's dt. dt and showDt
 * hold the date as an Integer and as display text, and nothing here converts between them. Setters
 * return this, so a row can be assembled in one chain.
 */
package com.telrevel.doc.data.repository.manage.entity;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;

import java.io.Serializable;

/**
 * <p>
 * 空间统计表
 * </p>
 *
 */
@TableName("wiki_statistics_total_dt")
public class WikiStatisticsTotalDt implements Serializable {
    private static final long serialVersionUID = 1L;
    /**
     * Auto-increment key assigned by the database; it is null until the row is inserted.
     */
    @TableId(value = "id", type = IdType.AUTO)
    private Long id;

    // 空间ID
    private Long spaceId;

    // 文档总数
    private Integer totalPageNum;

    // 新建文档数
    private Integer createPageNum;

    // 编辑数
    private Integer updatePageNum;

    // 访客数
    private Integer visitUserNum;

    // 访问量
    private Integer visitCount;

    // 评论数
    private Integer commentNum;

    // 赞数
    private Integer zanNum;

    // 收藏数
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

    /**
     * totalPageNum is set on its own; the class never adds createPageNum to it, so each count
     * comes from the caller.
     */
    public Integer getTotalPageNum() {
        return totalPageNum;
    }

    public Integer getCreatePageNum() {
        return createPageNum;
    }

    public Integer getUpdatePageNum() {
        return updatePageNum;
    }

    /**
     * Like the other counters, visitUserNum is a boxed Integer that reads as null when unset, and
     * unboxing it then throws NullPointerException.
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

    public WikiStatisticsTotalDt setId(Long id) {
        this.id = id;
        return this;
    }

    public WikiStatisticsTotalDt setSpaceId(Long spaceId) {
        this.spaceId = spaceId;
        return this;
    }

    public WikiStatisticsTotalDt setTotalPageNum(Integer totalPageNum) {
        this.totalPageNum = totalPageNum;
        return this;
    }

    public WikiStatisticsTotalDt setCreatePageNum(Integer createPageNum) {
        this.createPageNum = createPageNum;
        return this;
    }

    public WikiStatisticsTotalDt setUpdatePageNum(Integer updatePageNum) {
        this.updatePageNum = updatePageNum;
        return this;
    }

    public WikiStatisticsTotalDt setVisitUserNum(Integer visitUserNum) {
        this.visitUserNum = visitUserNum;
        return this;
    }

    public WikiStatisticsTotalDt setVisitCount(Integer visitCount) {
        this.visitCount = visitCount;
        return this;
    }

    public WikiStatisticsTotalDt setCommentNum(Integer commentNum) {
        this.commentNum = commentNum;
        return this;
    }

    public WikiStatisticsTotalDt setZanNum(Integer zanNum) {
        this.zanNum = zanNum;
        return this;
    }

    public WikiStatisticsTotalDt setFavoriteNum(Integer favoriteNum) {
        this.favoriteNum = favoriteNum;
        return this;
    }

    /**
     * setDt leaves showDt unchanged, so set both when building or updating a row.
     */
    public WikiStatisticsTotalDt setDt(Integer dt) {
        this.dt = dt;
        return this;
    }

    public WikiStatisticsTotalDt setShowDt(String showDt) {
        this.showDt = showDt;
        return this;
    }
}
