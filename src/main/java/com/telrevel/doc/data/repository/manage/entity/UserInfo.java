/*
 * Maps one row of user_info to a MyBatis-Plus entity. Lombok @Data supplies getters, setters,
 * equals, hashCode and toString, and chain = true makes each setter return this, so setters can be
 * chained.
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
@TableName("user_info")
public class UserInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Leave null for insert: with IdType.AUTO the database assigns the id, and MyBatis-Plus writes
     * it back into this field.
     */
    @TableId(value = "id", type = IdType.AUTO)
    private Long id;

    private String avatar;

    private Long createUid;

    private Date creationTime;

    private Integer delFlag;

    private String email;

    private String language;

    private Date lastLoginTime;

    private String password;

    private String phone;

    private Date sendCodeTime;

    private Integer sex;

    private Date updateTime;

    private String userDesc;

    private String userName;

    private String userNo;

    private Integer userStatus;

    private String verifyCode;
}
