/*
 * Maps one row of wiki_version_control to a MyBatis-Plus entity. It holds a versionName with
 * sourceId, sourceType, targetVersionId and spaceUuid, home page and menu content, logo, title and
 * statisticsKey, plus yn and creator and modifier fields.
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
@TableName("wiki_version_control")
public class WikiVersionControl implements Serializable {

    private static final long serialVersionUID = 1L;

    @TableId(value = "id", type = IdType.AUTO)
    private Long id;

    private String createUser;

    private Long createUserId;

    private Date created;

    /**
     * homePageContent and menuContent are plain String fields; String itself sets no length limit,
     * so the column type decides what fits.
     */
    private String homePageContent;

    private String integrateTitle;

    private String logoUrl;

    private String menuContent;

    private Date modified;

    private String modifyUser;

    private Long modifyUserId;

    private Integer showHomePage;

    private Long sourceId;

    private Integer sourceType;

    private String spaceUuid;

    private String statisticsKey;

    private Long targetVersionId;

    private String versionName;

    private Integer yn;
}
