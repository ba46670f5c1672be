/*
 * A row of non-empty cells, keyed by column index as a string and kept in insertion order.
 */
package com.telrevel.doc.x.parser;

import lombok.Data;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 表格行，cells的key为列序号（从0开始）
 */
@Data
public class ExcelRow implements Serializable {
	private Map<String, ExcelCell> cells = new LinkedHashMap<>();
}
