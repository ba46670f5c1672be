/*
 * Maps one row of ai_inner_chat_msg. Lombok generates the accessors, and the setters return this
 * so they can be chained.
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
@TableName("ai_inner_chat_msg")
public class AiInnerChatMsg implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Left null before insert; the database assigns it through auto-increment, and MyBatis-Plus
     * writes it back.
     */
    @TableId(value = "id", type = IdType.AUTO)
    private Long id;

    private String answer;

    private Long chatId;

    private Date created;

    private String prompt;

    private String question;

    private String sourcePages;

    private Integer usageTokens;

    private Integer useTime;

    private Integer yn;
}
