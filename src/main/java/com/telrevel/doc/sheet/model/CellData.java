/*
 * Lombok data holder for one spreadsheet cell's value, style, type, formula and custom data. Every
 * field is an object reference, so unset fields stay null.
 */
package com.telrevel.doc.sheet.model;

import java.util.Map;

import lombok.Data;

@Data
public class CellData {
	// 单元格的值
	private Object v;
	// 单元格样式
	private Object s;
	// 单元格类型
	private Integer t;
	private Object p;
	// 单元格中的公式
	private String f;
	// 共享同一公式的单元格中的唯一值
	private String si;
	// 自定义数据对象，可根据需要用于自定义数据
	private Map<String, Object> custom;
}
