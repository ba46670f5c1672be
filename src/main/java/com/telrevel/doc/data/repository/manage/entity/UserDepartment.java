/*
 * Maps one row of user_department, linking a user id to a department id, with chainable Lombok
 * accessors.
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
@TableName("user_department")
public class UserDepartment implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Database auto-increment key written back by MyBatis-Plus after insert.
     */
    @TableId(value = "id", type = IdType.AUTO)
    private Long id;

    private Long userId;

    private Long departmentId;

    private Integer yn;

    private Date created;

    private Long createUserId;

    private String createUser;
}
