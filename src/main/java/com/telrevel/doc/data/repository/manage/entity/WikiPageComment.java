/*
 * Maps one row of wiki_page_comment to a MyBatis-Plus entity: content on a pageId in a spaceId,
 * with delFlag and creator and updater fields. Setters chain through Lombok.
 */
package com.telrevel.doc.data.repository.manage.entity;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;
import lombok.Data;
import lombok.experimental.Accessors;

import java.io.Serializable;
import java.util.Date;

@Data
@Accessors(chain = true)
@TableName("wiki_page_comment")
public class WikiPageComment implements Serializable {

    private static final long serialVersionUID = 1L;

    @TableId(value = "id", type = IdType.AUTO)
    private Long id;

    private Long spaceId;

    private Long pageId;

    private String content;

    /**
     * This Integer may be null; compare it with Objects.equals rather than == against an int, so
     * no null is unboxed.
     */
    private Integer delFlag;

    private Date createTime;

    private Long createUserId;

    private String createUserName;

    private Date updateTime;

    private Long updateUserId;

    private String updateUserName;
}
