/*
 * One response header as a name and value pair.
 */
package com.telrevel.doc.apiquery;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

@Data
@EqualsAndHashCode
@ToString
public class ApiQueryHeaderVo {
	private String name;
	private String value;
}
