/*
 * Maps one row of wiki_statistics_user_dt to a MyBatis-Plus entity. For a userId and spaceId at
 * one dt, it holds counts of pages created and updated, visits, zan, favorites and comments, each
 * also in a received variant.
 */
package com.telrevel.doc.data.repository.manage.entity;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;
import lombok.Data;
import lombok.experimental.Accessors;

import java.io.Serializable;

@Data
@Accessors(chain = true)
@TableName("wiki_statistics_user_dt")
public class WikiStatisticsUserDt implements Serializable {

    private static final long serialVersionUID = 1L;

    @TableId(value = "id", type = IdType.AUTO)
    private Long id;

    /**
     * dt is an Integer while showDt is a String beside it; nothing in this class keeps the two in
     * step.
     */
    private Integer dt;

    private Long spaceId;

    private Long userId;

    private String userName;

    private String showDt;

    private Integer createPageNum;

    private Integer updatePageNum;

    private Integer visitCount;

    private Integer zanNum;

    private Integer favoriteNum;

    private Integer commentNum;

    private Integer receivedVisitCount;

    private Integer receivedZanNum;

    private Integer receivedFavoriteNum;

    private Integer receivedCommentNum;
}
