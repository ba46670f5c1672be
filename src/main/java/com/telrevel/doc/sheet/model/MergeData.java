/*
 * Holds the start and end rows and columns of a merge as nullable Integers.
 */
package com.telrevel.doc.sheet.model;

import lombok.Data;

@Data
public class MergeData {
	private Integer startRow;
	private Integer endRow;
	private Integer startColumn;
	private Integer endColumn;
}
