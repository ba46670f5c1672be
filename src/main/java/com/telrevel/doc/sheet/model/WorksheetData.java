package com.telrevel.doc.sheet.model;

import lombok.Data;

import java.util.List;
import java.util.Map;

/**
 * 工作表数据类
 * <p>
 * 对应前端表格格式的工作表数据结构
 * JSON 示例：
 * {
 *   "id": "sheet-1",
 *   "name": "工作表1",
 *   "tabColor": "#FF0000",
 *   "hidden": 0,
 *   "freeze": {...},
 *   "rowCount": 1000,
 *   "columnCount": 26,
 *   "defaultColumnWidth": 138,
 *   "defaultRowHeight": 28,
 *   "mergeData": [...],
 *   "cellData": {...},
 *   "rowData": {...},
 *   "columnData": {...},
 *   "rowHeader": {...},
 *   "columnHeader": {...},
 *   "showGridlines": 1,
 *   "rightToLeft": 0
 * }
 */
@Data
public class WorksheetData {

	/**
	 * 工作表 ID
	 */
	private String id;

	/**
	 * 工作表名称
	 */
	private String name;

	/**
	 * 标签颜色
	 */
	private String tabColor;

	/**
	 * 是否隐藏
	 */
	private Integer hidden;

	/**
	 * 冻结行列配置
	 */
	private FreezeData freeze;

	/**
	 * 行数
	 */
	private Integer rowCount;

	/**
	 * 列数
	 */
	private Integer columnCount;

	/**
	 * 默认列宽
	 */
	private Integer defaultColumnWidth;

	/**
	 * 默认行高
	 */
	private Integer defaultRowHeight;

	/**
	 * 单元格合并数据，区间方式
	 */
	private List<MergeData> mergeData;

	/**
	 * 单元格数据，稀疏矩阵，数据结构：cellData[row][col] = cellData
	 */
	private Map<String, Map<String, CellData>> cellData;

	/**
	 * 行数据（key: 行号）
	 */
	private Map<String, RowData> rowData;

	/**
	 * 列数据（key: 列号）
	 */
	private Map<String, ColumnData> columnData;

	/**
	 * 行头配置
	 */
	private HeaderData rowHeader;

	/**
	 * 列头配置
	 */
	private HeaderData columnHeader;

	/**
	 * 是否展示网格线
	 */
	private Integer showGridlines;

	/**
	 * 是否从右到左显示
	 */
	private Integer rightToLeft;

}
