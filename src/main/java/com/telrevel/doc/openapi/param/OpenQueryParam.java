/*
 * Base request type whose salt string every parameter class here inherits.
 */
package com.telrevel.doc.openapi.param;

import lombok.Data;

@Data
public class OpenQueryParam {
	/**
	 * 用户KEY
	 */
	private String salt;
	
}
