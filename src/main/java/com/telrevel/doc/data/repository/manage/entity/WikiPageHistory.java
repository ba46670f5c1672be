/*
 * Maps one row of wiki_page_history to a MyBatis-Plus entity: a saved name, description, content
 * and preview for a pageId, with creator fields and a delFlag.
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
@TableName("wiki_page_history")
public class WikiPageHistory implements Serializable {

    private static final long serialVersionUID = 1L;

    @TableId(value = "id", type = IdType.AUTO)
    private Long id;

    /**
     * This is byte[], not String, so text needs explicit charset decoding; Lombok's equals
     * compares such arrays by content.
     */
    private byte[] content;

    private Date createTime;

    private Long createUserId;

    private String createUserName;

    private Integer delFlag;

    private String description;

    private String name;

    private Long pageId;

    private byte[] preview;
}
