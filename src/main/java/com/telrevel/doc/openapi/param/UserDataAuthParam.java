/*
 * Describes a data-permission grant: user and department ids as strings, a module type and id, two
 * children flags, a space id and an expiration time.
 */
package com.telrevel.doc.openapi.param;

import lombok.Data;

import java.io.Serializable;
import java.util.Date;

/**
 * 用户数据权限
 *
 */
@Data
public class UserDataAuthParam implements Serializable {
	private String userIds;
	private String departmentIds;
	private Integer sysModuleType;
	private Long sysModuleId;
	private Integer includeChildren;
	private Integer includeChildrenPage;
	private Long spaceId;
	private Date expirationTime;
}
