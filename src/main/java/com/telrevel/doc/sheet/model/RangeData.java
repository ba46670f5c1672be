/*
 * Lombok bean for a rectangle given by start and end row and column indices.
 */
package com.telrevel.doc.sheet.model;

import lombok.Data;

@Data
public class RangeData {
	private int startRow;
	private int endRow;
	private int startColumn;
	private int endColumn;
}
