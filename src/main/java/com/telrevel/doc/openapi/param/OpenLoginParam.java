/*
 * Login request carrying a username plus the inherited salt field.
 */
package com.telrevel.doc.openapi.param;

import lombok.Data;
import lombok.EqualsAndHashCode;

@Data
@EqualsAndHashCode(callSuper = true)
public class OpenLoginParam extends OpenQueryParam {
	/**
	 * 用户名
	 */
	private String username;
}
