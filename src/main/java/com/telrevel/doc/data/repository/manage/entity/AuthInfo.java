/*
 * Maps one row of auth_info, with a name and description per row, through chainable Lombok
 * accessors.
 */
package com.telrevel.doc.data.repository.manage.entity;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;
import lombok.Data;
import lombok.experimental.Accessors;

import java.io.Serializable;

@Data
@Accessors(chain = true)
@TableName("auth_info")
public class AuthInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Database auto-increment key.
     */
    @TableId(value = "id", type = IdType.AUTO)
    private Long id;

    private String authName;

    private String authDesc;
}
