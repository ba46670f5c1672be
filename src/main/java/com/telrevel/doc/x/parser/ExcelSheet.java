/*
 * One worksheet as ExcelTextExtractor.analyzeExcel fills it.
 */
package com.telrevel.doc.x.parser;

import lombok.Data;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * 表格工作表，rows的key为行序号（从0开始）对应ExcelRow，另有key为len的总行数；cols只有len总列数；
 * merges为合并区域，如A1:B2
 */
@Data
public class ExcelSheet implements Serializable {
	private String name;
	/**
	 * Values are of mixed types, ExcelRow per row index and an Integer under len, so readers check
	 * the type.
	 */
	private Map<String, Object> rows = new LinkedHashMap<>();
	private Map<String, Object> cols = new LinkedHashMap<>();
	private List<String> merges = new LinkedList<>();
}
