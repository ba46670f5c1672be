/*
 * Maps one row of ai_third_party_config. It also carries created and modified dates alongside the
 * user id and name of whoever created or last modified the row. Lombok generates chainable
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
@TableName("ai_third_party_config")
public class AiThirdPartyConfig implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Assigned by database auto-increment when the row is inserted.
     */
    @TableId(value = "id", type = IdType.AUTO)
    private Long id;

    private String appAesKey;

    private String appKey;

    private String appSecret;

    private String appToken;

    private String cardTemplateId;

    /**
     * configId is a separate column from the id primary key.
     */
    private Long configId;

    private Integer configType;

    private String corpId;

    private String createUser;

    private Long createUserId;

    private Date created;

    private Date modified;

    private String modifyUser;

    private Long modifyUserId;

    private Integer thirdPartyType;

    private String wellcomeMsg;

    private Integer yn;
}
