/*
 * Lombok data holder of two nullable Integer values, which stay null when unset.
 */
package com.telrevel.doc.sheet.model;

import lombok.Data;

@Data
public class ColumnData {
	private Integer w;
	private Integer hd;
}
