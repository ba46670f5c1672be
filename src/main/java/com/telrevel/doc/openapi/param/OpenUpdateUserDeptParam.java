/*
 * Carries a list of user IDs and one department ID, plus the fields inherited from OpenQueryParam.
 */
package com.telrevel.doc.openapi.param;

import lombok.Data;
import lombok.EqualsAndHashCode;

import java.util.List;

@Data
@EqualsAndHashCode(callSuper = true)
public class OpenUpdateUserDeptParam extends OpenQueryParam {
	private List<Long> userIds;
	private Long departmentId;
}
