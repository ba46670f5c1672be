/*
 * One cell of the sheet model that ExcelTextExtractor builds.
 */
package com.telrevel.doc.x.parser;

import lombok.Data;

import java.io.Serializable;

/**
 * 表格单元格，merge为合并单元格向下、向右多占的行数和列数
 */
@Data
public class ExcelCell implements Serializable {
	private String text;
	/**
	 * Null unless the cell is the top-left cell of a merge.
	 */
	private int[] merge;
}
