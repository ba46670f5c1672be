/*
 * Maps one row of wiki_page_tags to a MyBatis-Plus entity linking a tagId to a pageId in a
 * spaceId, with yn and creator and modifier fields.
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
@TableName("wiki_page_tags")
public class WikiPageTags implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * The database generates this on insert (IdType.AUTO), and MyBatis-Plus writes it back.
     */
    @TableId(value = "id", type = IdType.AUTO)
    private Long id;

    private Long spaceId;

    private Long pageId;

    private Long tagId;

    private Integer yn;

    private Date created;

    private Long createUserId;

    private String createUser;

    private Date modified;

    private Long modifyUserId;

    private String modifyUser;
}
