/*
 * Maps one row of wiki_tags to a MyBatis-Plus entity: a tagName with color, icon, type, seqNo and
 * parentId in a spaceId, plus yn and creator and modifier fields.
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
@TableName("wiki_tags")
public class WikiTags implements Serializable {

    private static final long serialVersionUID = 1L;

    @TableId(value = "id", type = IdType.AUTO)
    private Long id;

    private String createUser;

    private Long createUserId;

    private Date created;

    private Date modified;

    private String modifyUser;

    private Long modifyUserId;

    private Long parentId;

    private Integer seqNo;

    private Long spaceId;

    private String tagColor;

    private String tagIcon;

    private String tagName;

    private Integer tagType;

    /**
     * This is an Integer and may be null; compare it with Objects.equals so a null is not unboxed.
     */
    private Integer yn;
}
