/*
 * Groups a user's department ids with the ids of their parent departments.
 */
package com.telrevel.doc.vo;

import java.util.Set;

import lombok.Data;

/**
 * 用户部门信息
 */
@Data
public class UserDepartmentVo {

    private Set<Long> departmentIds;

    private Set<Long> parentDepartmentIds;

}
