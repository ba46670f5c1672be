/*
 * Maps one row of wiki_api_service to a MyBatis-Plus entity holding serviceName, seqNo and yn in a
 * spaceId, with creator and modifier fields and chained Lombok setters.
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
@TableName("wiki_api_service")
public class WikiApiService implements Serializable {

    private static final long serialVersionUID = 1L;

    @TableId(value = "id", type = IdType.AUTO)
    private Long id;

    /**
     * createUser and createUserId are separate fields; nothing in this class keeps them
     * consistent.
     */
    private String createUser;

    private Long createUserId;

    private Date created;

    private Date modified;

    private String modifyUser;

    private Long modifyUserId;

    private Integer seqNo;

    private String serviceName;

    private Long spaceId;

    private Integer yn;
}
