/*
 * Lombok data holder of four nullable Integer values, where null means unset rather than zero.
 */
package com.telrevel.doc.sheet.model;

import lombok.Data;

@Data
public class FreezeData {
	private Integer xSplit;
	private Integer ySplit;
	private Integer startRow;
	private Integer startColumn;
}
