/*
 * Pairs a list of user IDs with one department ID; equality also covers the inherited fields.
 */
package com.telrevel.doc.openapi.param;

import lombok.Data;
import lombok.EqualsAndHashCode;

import java.util.List;

@Data
@EqualsAndHashCode(callSuper = true)
public class OpenUpdateDeptParam extends BaseOpenParam {
	/**
	 * 用户ID
	 */
	private List<Long> userIds;
	/**
	 * 部门ID
	 */
	private Long departmentId;
}
