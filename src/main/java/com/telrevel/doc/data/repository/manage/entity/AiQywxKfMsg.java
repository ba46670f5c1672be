/*
 * Maps one row of ai_qywx_kf_msg as a flat record of string, integer and date columns, with
 * chainable Lombok accessors.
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
@TableName("ai_qywx_kf_msg")
public class AiQywxKfMsg implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Database auto-increment key; MyBatis-Plus leaves it null on insert and fills it afterwards.
     */
    @TableId(value = "id", type = IdType.AUTO)
    private Long id;

    private String eventType;

    private String externalUserid;

    private String msgId;

    private Integer msgStatus;

    private String msgType;

    private String nextCursor;

    private String openKfId;

    private Integer origin;

    private Date sendTime;

    private String textContent;

    private String welcomeCode;
}
