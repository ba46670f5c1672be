/*
 * Maps one row of user_login_log to a MyBatis-Plus entity with Lombok accessors; setters return
 * this, so a log row can be built in one chained expression.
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
@TableName("user_login_log")
public class UserLoginLog implements Serializable {

    private static final long serialVersionUID = 1L;

    @TableId(value = "id", type = IdType.AUTO)
    private Long id;

    private String userNo;

    /**
     * Boxed, so it stays null until set; unboxing a null here throws NullPointerException.
     */
    private Integer loginStatus;

    private String loginIp;

    private String userAgent;

    private String errorInfo;

    private Date created;
}
