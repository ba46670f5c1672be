/*
 * Maps one row of page_action_log and offers two factories. Each factory builds a partial instance
 * naming only the target user or the target department, for passing to an authorisation check
 * rather than for saving as a full row.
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
@TableName("page_action_log")
public class PageActionLog implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Database auto-increment key, unset on the instances the factories build.
     */
    @TableId(value = "id", type = IdType.AUTO)
    private Long id;

    private Integer actionType;

    private Integer authType;

    private String createUser;

    private Long createUserId;

    private Date created;

    private Integer includeChildrenDept;

    private Integer includeChildrenPage;

    private Long pageId;

    private Long spaceId;

    private Long targetDeptId;

    private String targetDeptName;

    private Long targetUserId;

    private String targetUserName;

    private Integer yn;

    /**
     * Carries only the target user of an authorisation change, for PageActionLogService.checkActionAuth.
     */
    public static PageActionLog ofUser(Long userId, String userName) {
        // All other fields stay null, including id, pageId and actionType. The chained call works
        // because @Accessors(chain = true) makes setters return this.
        return new PageActionLog().setTargetUserId(userId).setTargetUserName(userName);
    }

    /**
     * Carries only the target department of an authorisation change, for PageActionLogService.checkActionAuth.
     */
    public static PageActionLog ofDept(Long deptId, String deptName) {
        // Like ofUser, this leaves every field but the two department ones null.
        return new PageActionLog().setTargetDeptId(deptId).setTargetDeptName(deptName);
    }
}
