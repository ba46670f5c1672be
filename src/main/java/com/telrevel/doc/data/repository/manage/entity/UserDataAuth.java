/*
 * Maps one row of user_data_auth, which ties a user or a department to a space and module. The row
 * carries an expiration time, include-children flags and a delFlag, through chainable Lombok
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
@TableName("user_data_auth")
public class UserDataAuth implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Database auto-increment key, null until the row is inserted.
     */
    @TableId(value = "id", type = IdType.AUTO)
    private Long id;

    private Long createUid;

    private Date creationTime;

    private Integer delFlag;

    private Long departmentId;

    private Date expirationTime;

    private Integer includeChildren;

    private Integer includeChildrenPage;

    private Long spaceId;

    private Long sysModuleId;

    private Integer sysModuleType;

    private Date updateTime;

    private Long updateUid;

    private Long userId;
}
