/*
 * Reads a workbook into the ExcelSheet, ExcelRow and ExcelCell model and flattens it to text.
 * analyzeExcel walks every sheet, row and cell and keeps only cells with non-empty displayed text.
 * It then attaches merge spans to the top-left cell of each region and stores the row and column
 * counts under len. getExcelText reuses that model and skips the len entries.
 */
package com.telrevel.doc.x.parser;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedList;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.FormulaEvaluator;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.apache.poi.ss.util.CellRangeAddress;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Excel文件（xls、xlsx）内容提取
 */
public class ExcelTextExtractor {
	private static final Logger logger = LoggerFactory.getLogger(ExcelTextExtractor.class);

	/**
	 * 最少显示的行数和列数
	 */
	private static final int MIN_ROW_LEN = 100;
	private static final int MIN_COL_LEN = 26;

	/**
	 * 读取Excel的所有工作表，单元格内容为显示的格式化文本（公式取计算结果）
	 */
	public static List<ExcelSheet> analyzeExcel(InputStream inputStream) throws IOException {
		List<ExcelSheet> sheetList = new LinkedList<>();
		try (Workbook workbook = WorkbookFactory.create(inputStream)) {
			DataFormatter formatter = new DataFormatter();
			FormulaEvaluator evaluator = workbook.getCreationHelper().createFormulaEvaluator();
			for (Sheet sheet : workbook) {
				ExcelSheet excelSheet = new ExcelSheet();
				excelSheet.setName(sheet.getSheetName());
				int maxCol = 0;
				for (Row row : sheet) {
					ExcelRow excelRow = new ExcelRow();
					for (Cell cell : row) {
						String text;
						try {
							// If evaluation throws, the cell is formatted without the evaluator,
							// so one bad formula does not fail the file.
							text = formatter.formatCellValue(cell, evaluator);
						} catch (Exception e) {
							text = formatter.formatCellValue(cell);
						}
						// Cells with empty text are neither stored nor counted in maxCol.
						if (StringUtils.isEmpty(text)) {
							continue;
						}
						ExcelCell excelCell = new ExcelCell();
						excelCell.setText(text);
						excelRow.getCells().put(String.valueOf(cell.getColumnIndex()), excelCell);
						maxCol = Math.max(maxCol, cell.getColumnIndex() + 1);
					}
					if (!excelRow.getCells().isEmpty()) {
						excelSheet.getRows().put(String.valueOf(row.getRowNum()), excelRow);
					}
				}
				for (CellRangeAddress region : sheet.getMergedRegions()) {
					excelSheet.getMerges().add(region.formatAsString());
					// A missing row and cell are created, so a merge over blank cells still
					// appears with null text. Example: C2:D4 goes under row 1, column 2, with
					// merge {2, 1}.
					Object row = excelSheet.getRows().get(String.valueOf(region.getFirstRow()));
					if (row == null) {
						row = new ExcelRow();
						excelSheet.getRows().put(String.valueOf(region.getFirstRow()), row);
					}
					ExcelCell excelCell = ((ExcelRow) row).getCells().computeIfAbsent(String.valueOf(region.getFirstColumn()), k -> new ExcelCell());
					excelCell.setMerge(new int[]{region.getLastRow() - region.getFirstRow(), region.getLastColumn() - region.getFirstColumn()});
					maxCol = Math.max(maxCol, region.getLastColumn() + 1);
				}
				// Example: a last row index of 9 gives max(10, 100) = 100; a cell in column index
				// 30 gives 31 columns.
				excelSheet.getRows().put("len", Math.max(sheet.getLastRowNum() + 1, MIN_ROW_LEN));
				excelSheet.getCols().put("len", Math.max(maxCol, MIN_COL_LEN));
				sheetList.add(excelSheet);
			}
		}
		return sheetList;
	}

	/**
	 * 提取Excel的纯文本：同一行的单元格以空格分隔，每行一段，读取失败返回空字符串
	 */
	public static String getExcelText(byte[] bytes) {
		try {
			List<ExcelSheet> sheetList = analyzeExcel(new ByteArrayInputStream(bytes));
			// instanceof drops the Integer len values, and the blank filters, which also catch
			// null merge-only text, keep empty lines out.
			return sheetList.stream().map(sheet -> sheet.getRows().values().stream()
					.filter(r -> r instanceof ExcelRow)
					.map(r -> ((ExcelRow) r).getCells().values().stream().map(ExcelCell::getText)
							.filter(StringUtils::isNotBlank).collect(Collectors.joining(" ")))
					.filter(StringUtils::isNotBlank).collect(Collectors.joining("\n")))
					.filter(StringUtils::isNotBlank).collect(Collectors.joining("\n"));
		} catch (Exception e) {
			logger.error("读取Excel文件失败", e);
		}
		return "";
	}
}
