/*
 * Request naming one user and one department by id, plus the inherited salt.
 */
package com.telrevel.doc.openapi.param;

import lombok.Data;
import lombok.EqualsAndHashCode;

@Data
@EqualsAndHashCode(callSuper = true)
public class OpenRemoveUserDeptParam extends OpenQueryParam {
	private Long userId;
	private Long departmentId;
}
