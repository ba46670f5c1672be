/*
 * Request naming one permission grant to delete by its id.
 */
package com.telrevel.doc.openapi.param;

import lombok.Data;
import lombok.EqualsAndHashCode;

@Data
@EqualsAndHashCode(callSuper = true)
public class OpenSpaceDelAuthParam extends OpenQueryParam {
	private Long authId;
}
