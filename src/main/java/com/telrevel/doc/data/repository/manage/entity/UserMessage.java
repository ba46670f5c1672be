/*
 * Maps one row of user_message to a MyBatis-Plus entity; Lombok generates the accessors, and
 * setters return this for chaining.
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
@TableName("user_message")
public class UserMessage implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * The database fills this in on insert (IdType.AUTO), and MyBatis-Plus copies it back into the
     * entity.
     */
    @TableId(value = "id", type = IdType.AUTO)
    private Long id;

    private Integer msgType;

    private Long spaceId;

    private Long pageId;

    private String dataDesc;

    private Long operatorUserId;

    private String operatorUserName;

    private Long acceptUserId;

    private String msgContent;

    private Integer msgStatus;

    private Date creationTime;
}
