/*
 * Maps one row of ai_page_segment, tied to a page and a space by their ids. Lombok generates
 * chainable accessors.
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
@TableName("ai_page_segment")
public class AiPageSegment implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Database auto-increment key, set on the object by MyBatis-Plus after insert.
     */
    @TableId(value = "id", type = IdType.AUTO)
    private Long id;

    private Date createTime;

    private Long pageId;

    private String searchContent;

    private String segmentContent;

    private String segmentHash;

    private Long spaceId;

    private Date updateTime;
}
