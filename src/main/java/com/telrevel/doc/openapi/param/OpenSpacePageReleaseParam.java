/*
 * Single-field request naming its target by ID; equality also compares the inherited BaseOpenParam
 * fields.
 */
package com.telrevel.doc.openapi.param;

import lombok.Data;
import lombok.EqualsAndHashCode;

@Data
@EqualsAndHashCode(callSuper = true)
public class OpenSpacePageReleaseParam extends BaseOpenParam {
	/**
	 * 空间ID
	 */
	private Long id;

}
