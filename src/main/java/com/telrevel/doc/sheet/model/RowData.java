/*
 * Lombok bean whose boxed Double and Integer fields stay null when unset, not zero.
 */
package com.telrevel.doc.sheet.model;

import lombok.Data;

@Data
public class RowData {
	private Double h;
	private Integer hd;
}
