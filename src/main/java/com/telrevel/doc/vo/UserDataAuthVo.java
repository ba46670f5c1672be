/*
 * Presents one user data authorisation row for display. The full constructor turns a UserDataAuth
 * entity into this view, taking display names from lookup maps the caller supplies and working out
 * whether the grant has expired. The short constructor carries only an id and a name. Because both
 * constructors are explicit, Lombok adds no no-argument constructor.
 */
package com.telrevel.doc.vo;

import com.telrevel.doc.data.repository.manage.entity.UserDataAuth;

import java.io.Serializable;
import java.util.Date;
import java.util.Map;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

/**
 * 用户数据授权
 */
@Data
@ToString
@EqualsAndHashCode
public class UserDataAuthVo implements Serializable {

    private Long id;
    /**
     * 被授权的用户数据ID（UserId or DepartmentId）
     */
    private Long dataId;
    /**
     * 被授权的name（UserName or DepartmentName）
     */
    private String dataName;
    /**
     * 授权页面名称
     */
    private String pageName;
    /**
     * 授权类型：1用户/2部门
     */
    private Integer authType;
    /**
     * 授权系统模块类型
     */
    private Integer sysModuleType;
    /**
     * 授权系统模块ID
     */
    private Long sysModuleId;
    /**
     * 是否包含子页面
     */
    private Integer includeChildren;
    /**
     * 是否包含授权页面
     */
    private Integer includeChildrenPage;
    /**
     * 授权到期时间
     */
    private Date expirationTime;
    /**
     * 是否已到期
     */
    private Boolean expired;

    public UserDataAuthVo(Long dataId, String dataName) {
        this.dataId = dataId;
        this.dataName = dataName;
    }

    /**
     * All three maps and auth must be non-null. A positive user id wins even when a department id
     * is also positive, giving authType 1. Only a positive department id gives authType 2. With
     * neither, authType, dataId and dataName stay null. A name missing from its map also leaves
     * the name null, and pageName is looked up by sysModuleId.
     */
    public UserDataAuthVo(UserDataAuth auth, Map<Long, String> userNames, Map<Long, String> departmentNames, Map<Long, String> pageNames) {
        this.id = auth.getId();
        if (auth.getUserId() != null && auth.getUserId() > 0) {
            this.authType = 1;
            this.dataId = auth.getUserId();
            this.dataName = userNames.get(auth.getUserId());
        } else if (auth.getDepartmentId() != null && auth.getDepartmentId() > 0) {
            this.authType = 2;
            this.dataId = auth.getDepartmentId();
            this.dataName = departmentNames.get(auth.getDepartmentId());
        }
        this.sysModuleId = auth.getSysModuleId();
        this.sysModuleType = auth.getSysModuleType();
        this.includeChildren = auth.getIncludeChildren();
        this.includeChildrenPage = auth.getIncludeChildrenPage();
        this.pageName = pageNames.get(auth.getSysModuleId());
        this.expirationTime = auth.getExpirationTime();
        // With no expiration time, expired stays null rather than false. A time one millisecond
        // before now gives true.
        if (this.expirationTime != null) {
            this.expired = this.expirationTime.getTime() < System.currentTimeMillis();
        }
    }
}
