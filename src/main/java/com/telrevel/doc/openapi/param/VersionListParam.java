/*
 * Holds a source id, an integer source type and an integer needTarget value.
 */
package com.telrevel.doc.openapi.param;

import lombok.Data;

@Data
public class VersionListParam {
	private Long sourceId;
	private Integer sourceType;
	private Integer needTarget;
}
