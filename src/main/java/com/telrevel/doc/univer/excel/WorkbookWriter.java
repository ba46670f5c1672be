/*
 * Converts a Univer workbook JSON snapshot into an Apache POI XLSX workbook and writes it to a
 * stream or a file. The public writeWorkbook overloads create the workbook and an ExportContext.
 * parseWorkbook first collects floating drawings from the resources list, then builds each sheet
 * in turn: layout, row and column sizes, styled cell values, merges, and finally pictures. Styles
 * and picture indices are cached on the context, so a style definition or image source is added to
 * the workbook once per export. Pixel sizes from the JSON are converted to POI units by fixed
 * ratios that assume 96 pixels per inch.
 */
package com.telrevel.doc.univer.excel;

import cn.hutool.core.io.IoUtil;
import cn.hutool.http.HttpResponse;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONArray;
import com.alibaba.fastjson2.JSONObject;
import com.telrevel.doc.util.ProtectedContentUtils;

import java.awt.Color;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang3.StringUtils;
import org.apache.poi.ss.usermodel.BorderStyle;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.VerticalAlignment;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.xssf.usermodel.XSSFCell;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;
import org.apache.poi.xssf.usermodel.XSSFClientAnchor;
import org.apache.poi.xssf.usermodel.XSSFColor;
import org.apache.poi.xssf.usermodel.XSSFDrawing;
import org.apache.poi.xssf.usermodel.XSSFFont;
import org.apache.poi.xssf.usermodel.XSSFPicture;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

public class WorkbookWriter {

	/**
	 * 导出 Univer JSON 到 Excel
	 */
	public static void writeWorkbook(JSONObject workbookJson, OutputStream out) throws IOException {
		// A null snapshot fails here with a NullPointerException before any workbook is created;
		// the output stream is not closed by this method.
		Objects.requireNonNull(workbookJson, "workbookJson NULL");

		XSSFWorkbook workbook = new XSSFWorkbook();
		// The finally block releases the in-memory workbook even when parsing or writing throws,
		// and the exception still reaches the caller.
		try {
			ExportContext ctx = new ExportContext(workbook, workbookJson);
			parseWorkbook(ctx);
			workbook.write(out);
		} finally {
			workbook.close();
		}
	}
	/**
	 * 导出 Univer JSON 字符串到 Excel
	 */
	public static void writeWorkbook(String workbookJsonStr, OutputStream out) throws IOException {
		// A null input string makes parseObject return null, which then fails the null check in
		// the JSONObject overload.
		JSONObject workbookJson = JSON.parseObject(workbookJsonStr);
		writeWorkbook(workbookJson, out);
	}
	/**
	 * 导出 Univer JSON 到 Excel
	 */
	public static void writeWorkbook(JSONObject workbookJson, Path file) throws IOException {
		// Parent directories are created first, so writing to a new nested path works.
		Files.createDirectories(file.getParent());
		// The stream is opened with default options, so an existing file is truncated and
		// overwritten; try-with-resources closes it after the workbook is written.
		try (OutputStream out = Files.newOutputStream(file)) {
			writeWorkbook(workbookJson, out);
		}
	}

	/* ====================== 导出实现 ====================== */

	private static class ExportContext {
		/**
		 * Holds the per-export state shared by every sheet built from one snapshot; it lives only
		 * for a single writeWorkbook call.
		 */
		final XSSFWorkbook workbook;
		final JSONObject workbookJson;
		/**
		 * Maps a style key ("ID:" plus a style id, or "OBJ:" plus the inline style JSON) to the
		 * POI style built for it, so repeated references reuse one CellStyle instead of adding a
		 * new one per cell.
		 */
		final Map<String, CellStyle> styleCache = new ConcurrentHashMap<>();
		/**
		 * Floating pictures grouped by Univer sheet id; parseDrawingPluginData fills it before any
		 * sheet is built, and buildSheet reads it back through each sheet's id field.
		 */
		final Map<String, List<DrawingInfo>> sheetDrawings = new HashMap<>();
		/**
		 * Maps "imageSourceType:source" to the index returned by workbook.addPicture, so an image
		 * used several times is decoded or downloaded and stored only once.
		 */
		final Map<String, Integer> pictureIndexCache = new HashMap<>();

		ExportContext(XSSFWorkbook workbook, JSONObject workbookJson) {
			this.workbook = workbook;
			this.workbookJson = workbookJson;
		}
	}

	/**
	 * Drawings are parsed before any sheet because buildSheet looks them up by sheet id. Sheets
	 * listed in sheetOrder are built first in that order, then every sheet missing from that list
	 * in the key order of the sheets object; the running index only names sheets that have no
	 * name. A missing sheets object gives a workbook with no sheets.
	 */
	private static void parseWorkbook(ExportContext ctx) {
		JSONObject wb = ctx.workbookJson;

		// 解析图片数据
		JSONArray resources = wb.getJSONArray("resources");
		parseDrawingPluginData(ctx, resources);

		String wbName = wb.getString("name") == null ? "Workbook" : wb.getString("name");
		JSONObject styles = wb.getJSONObject("styles");

		List<String> order = new ArrayList<>();
		JSONArray sheetOrder = wb.getJSONArray("sheetOrder");
		if (sheetOrder != null) {
			for (int i = 0; i < sheetOrder.size(); i++) {
				order.add(sheetOrder.getString(i));
			}
		}
		JSONObject sheetsObj = wb.getJSONObject("sheets");
		if (sheetsObj == null) {
			return;
		}
		int sheetIndex = 0;
		for (String id : order) {
			JSONObject sheetObj = sheetsObj.getJSONObject(id);
			// Ids in sheetOrder with no matching sheet are skipped without consuming an index, so
			// generated names stay consecutive.
			if (sheetObj == null) continue;
			buildSheet(ctx, sheetObj, sheetIndex++, styles);
		}
		for (String id : sheetsObj.keySet()) {
			// Sheets already placed through sheetOrder are excluded here, so listed sheets are not
			// created a second time.
			if (!order.contains(id)) {
				JSONObject sheetObj = sheetsObj.getJSONObject(id);
				buildSheet(ctx, sheetObj, sheetIndex++, styles);
			}
		}
	}

	/**
	 * Applies settings in a fixed order: sheet flags, sizes, cell styles and values, merges, then
	 * pictures. Pictures go last because placeCellDrawing reads the final column widths and row
	 * heights to scale each image.
	 */
	private static void buildSheet(ExportContext ctx, JSONObject sheetObj, int index, JSONObject styles) {
		XSSFWorkbook workbook = ctx.workbook;
		String name = sheetObj.getString("name");
		if (StringUtils.isBlank(name)) {
			// A blank name becomes "Sheet" plus the one-based build position, e.g. the third sheet
			// built becomes Sheet3.
			name = "Sheet" + (index + 1);
		}
		XSSFSheet sheet = workbook.createSheet(name);

		// 标签颜色
		String tabColor = sheetObj.getString("tabColor");
		if (StringUtils.isNotBlank(tabColor)) {
			XSSFColor c = parseColor(tabColor);
			if (c != null) sheet.setTabColor(c);
		}

		// 隐藏
		if (sheetObj.getInteger("hidden") != null && sheetObj.getIntValue("hidden") == 1) {
			// Only a hidden value of exactly 1 hides the sheet; the position is looked up because
			// setSheetHidden takes an index, not the sheet object.
			workbook.setSheetHidden(workbook.getSheetIndex(sheet), true);
		}

		// 冻结
		JSONObject freeze = sheetObj.getJSONObject("freeze");
		if (freeze != null) {
			int xSplit = freeze.getIntValue("xSplit");
			int ySplit = freeze.getIntValue("ySplit");
			int startRow = freeze.getIntValue("startRow");
			int startCol = freeze.getIntValue("startColumn");
			// A pane is frozen only when at least one split is positive. The last two arguments,
			// the first scrolling column and row, are clamped to be no less than the split, e.g.
			// xSplit 2, ySplit 1 and zero starts give createFreezePane(2, 1, 2, 1).
			if (xSplit > 0 || ySplit > 0) {
				sheet.createFreezePane(xSplit, ySplit, Math.max(startCol, xSplit), Math.max(startRow, ySplit));
			}
		}

		// 网格线显示 & 方向
		if (sheetObj.containsKey("showGridlines")) {
			// Both flags are set only when their key exists, so an absent key keeps POI's default;
			// any value other than 1 turns the flag off.
			sheet.setDisplayGridlines(sheetObj.getIntValue("showGridlines") == 1);
		}
		if (sheetObj.containsKey("rightToLeft")) {
			sheet.setRightToLeft(sheetObj.getIntValue("rightToLeft") == 1);
		}

		// 默认列宽、行高
		int defColWidth = sheetObj.getIntValue("defaultColumnWidth");
		// setDefaultColumnWidth takes whole characters, so the 1/256-unit width is divided by 256
		// and kept at least 1; a 70 px default becomes 2560 units, then 10 characters.
		if (defColWidth > 0) {
			// 转换像素到列宽字符宽度（近似）
			sheet.setDefaultColumnWidth(Math.max(1, pxToColumnWidthUnits(defColWidth) / 256));
		}
		int defRowHeight = sheetObj.getIntValue("defaultRowHeight");
		if (defRowHeight > 0) {
			// pxToPoints gives 0.75 pt per pixel, so a 20 px default row height becomes 15 pt.
			sheet.setDefaultRowHeightInPoints(pxToPoints(defRowHeight));
		}

		// 列数据 (宽度 / 隐藏)
		JSONObject columnData = sheetObj.getJSONObject("columnData");
		if (columnData != null) {
			for (String key : columnData.keySet()) {
				// Non-numeric keys yield -1 from parseIntSafe and are skipped instead of failing
				// the export.
				int idx = parseIntSafe(key, -1);
				if (idx < 0) continue;
				JSONObject cd = columnData.getJSONObject(key);
				int w = cd.getIntValue("w");
				// For example w = 100 px becomes round(100 / 7 * 256) = 3657 width units.
				if (w > 0) sheet.setColumnWidth(idx, pxToColumnWidthUnits(w));
				if (cd.getIntValue("hd") == 1) {
					sheet.setColumnHidden(idx, true);
				}
			}
		}

		// 行数据 (高度 / 隐藏)
		JSONObject rowData = sheetObj.getJSONObject("rowData");
		if (rowData != null) {
			for (String key : rowData.keySet()) {
				int r = parseIntSafe(key, -1);
				if (r < 0) continue;
				JSONObject rd = rowData.getJSONObject(key);
				XSSFRow row = sheet.getRow(r);
				// Rows are created here even when they have no cells, so height and hidden flags
				// are kept; the cell loop below reuses these same row objects.
				if (row == null) row = sheet.createRow(r);
				int h = rd.getIntValue("h");
				if (h > 0) row.setHeightInPoints(pxToPoints(h));
				// A hidden row is written as zero height, which is how POI marks a row hidden.
				if (rd.getIntValue("hd") == 1) row.setZeroHeight(true);
			}
		}

		// 默认样式
		JSONObject defaultStyleObj = sheetObj.getJSONObject("defaultStyle");
		CellStyle defaultStyle = null;
		if (defaultStyleObj != null) {
			// The default style is passed without an id, so it is cached by its JSON text and
			// shares one POI style with any identical inline style.
			defaultStyle = buildOrGetStyle(ctx, defaultStyleObj, null);
		}

		// 单元格数据
		JSONObject cellData = sheetObj.getJSONObject("cellData");
		if (cellData != null) {
			// Shared-formula texts keyed by si are scoped to this sheet, since a fresh map is
			// created for each buildSheet call.
			Map<String, String> formulaSharedMap = new HashMap<>();
			// numericKeys returns sorted indices, so rows and then columns are visited in
			// ascending order; a shared formula can only be reused after the cell defining it has
			// been visited.
			List<Integer> rowIndices = numericKeys(cellData);
			for (Integer r : rowIndices) {
				JSONObject rowObj = cellData.getJSONObject(String.valueOf(r));
				if (rowObj == null) continue;
				XSSFRow row = sheet.getRow(r);
				if (row == null) row = sheet.createRow(r);
				List<Integer> colIndices = numericKeys(rowObj);
				for (Integer c : colIndices) {
					JSONObject cellObj = rowObj.getJSONObject(String.valueOf(c));
					if (cellObj == null) continue;
					XSSFCell cell = row.getCell(c);
					if (cell == null) cell = row.createCell(c);
					// The style is applied before the value because a text-typed cell (t = 4)
					// clones whatever style is already on the cell to add the "@" format; applying
					// the style afterwards would replace that clone.
					applyCellStyle(ctx, styles, cellObj, cell, defaultStyle);
					applyCellValueAndType(cellObj, cell, formulaSharedMap, ctx);
				}
			}
		}

		// 合并区域
		JSONArray mergeData = sheetObj.getJSONArray("mergeData");
		if (mergeData != null) {
			for (int i = 0; i < mergeData.size(); i++) {
				JSONObject md = mergeData.getJSONObject(i);
				if (md == null) continue;
				// Merge entries use either startRow/startColumn/endRow/endColumn or r/c with rs/cs
				// spans. With spans the end is start + span - 1, e.g. r 2 and rs 3 cover rows 2 to
				// 4; with neither end nor span the extent is a single row or column.
				int sr = md.containsKey("startRow") ? md.getIntValue("startRow") : md.getIntValue("r");
				int sc = md.containsKey("startColumn") ? md.getIntValue("startColumn") : md.getIntValue("c");
				int er = md.containsKey("endRow") ? md.getIntValue("endRow")
						: md.containsKey("rs") ? sr + md.getIntValue("rs") - 1 : sr;
				int ec = md.containsKey("endColumn") ? md.getIntValue("endColumn")
						: md.containsKey("cs") ? sc + md.getIntValue("cs") - 1 : sc;
				// Negative starts and inverted ranges are dropped before POI sees them.
				if (sr < 0 || sc < 0 || er < sr || ec < sc) continue;
				// Any exception from addMergedRegion, such as for a single-cell or overlapping
				// range, skips only that merge.
				try {
					sheet.addMergedRegion(new CellRangeAddress(sr, er, sc, ec));
				} catch (Exception ignore) {
				}
			}
		}
		// sheet drawing plugin 图片
		String sheetId = sheetObj.getString("id");
		// Floating pictures are matched by the sheet's own id field, the same id used as a key in
		// the drawing plugin data; a sheet without an id gets none.
		if (StringUtils.isNotBlank(sheetId)) {
			List<DrawingInfo> drawings = ctx.sheetDrawings.get(sheetId);
			if (drawings != null && !drawings.isEmpty()) {
				for (DrawingInfo d : drawings) {
					placeSheetDrawing(ctx, sheet, d);
				}
			}
		}
		// 单元格富文本中的图片
		if (cellData != null) {
			// Images embedded in rich-text cells are added after the floating pictures, by reading
			// cellData a second time.
			addCellRichTextDrawings(ctx, sheet, cellData);
		}
	}

	/* ====================== 图片部分 ====================== */

	private static class DrawingInfo {
		/**
		 * Describes one floating picture spanning two cell corners, with pixel offsets inside each
		 * corner cell, taken from the plugin's from/to sheetTransform.
		 */
		String sheetId;
		String url;
		String imageSourceType;
		int col1, row1, col2, row2;
		/**
		 * Offsets are whole pixels rounded from the JSON doubles, e.g. 12.6 becomes 13; they are
		 * converted to EMUs only when the anchor is built.
		 */
		int dx1Px, dy1Px, dx2Px, dy2Px;
	}

	/**
	 * Scans resources for entries named SHEET_DRAWING_PLUGIN whose data is a JSON string mapping
	 * each sheet id to an object holding a data map of drawings. Each drawing whose sheetTransform
	 * has both from and to becomes a DrawingInfo; anything malformed is skipped without failing
	 * the export.
	 */
	private static void parseDrawingPluginData(ExportContext ctx, JSONArray resources) {
		if (resources == null) return;
		for (int i = 0; i < resources.size(); i++) {
			JSONObject res = resources.getJSONObject(i);
			if (res == null) continue;
			if (!"SHEET_DRAWING_PLUGIN".equals(res.getString("name"))) continue;
			String data = res.getString("data");
			if (StringUtils.isBlank(data)) continue;
			JSONObject map;
			try {
				// The plugin payload is a JSON string nested inside the resource, so it needs its
				// own parse; a parse error drops that whole resource.
				map = JSON.parseObject(data);
			} catch (Exception e) {
				continue;
			}
			for (String sheetId : map.keySet()) {
				JSONObject sheetInfo = map.getJSONObject(sheetId);
				if (sheetInfo == null) continue;
				JSONObject dataMap = sheetInfo.getJSONObject("data");
				if (dataMap == null) continue;
				for (String drawingId : dataMap.keySet()) {
					JSONObject drawing = dataMap.getJSONObject(drawingId);
					if (drawing == null) continue;
					String source = drawing.getString("source");
					String imageSourceType = drawing.getString("imageSourceType");
					JSONObject sheetTransform = drawing.getJSONObject("sheetTransform");
					if (sheetTransform == null) continue;
					JSONObject from = sheetTransform.getJSONObject("from");
					JSONObject to = sheetTransform.getJSONObject("to");
					if (from == null || to == null) continue;
					DrawingInfo di = new DrawingInfo();
					di.sheetId = sheetId;
					di.url = source;
					di.imageSourceType = imageSourceType;
					di.col1 = from.getIntValue("column");
					di.row1 = from.getIntValue("row");
					di.col2 = to.getIntValue("column");
					di.row2 = to.getIntValue("row");
					di.dx1Px = (int) Math.round(from.getDoubleValue("columnOffset"));
					di.dy1Px = (int) Math.round(from.getDoubleValue("rowOffset"));
					di.dx2Px = (int) Math.round(to.getDoubleValue("columnOffset"));
					di.dy2Px = (int) Math.round(to.getDoubleValue("rowOffset"));
					ctx.sheetDrawings.computeIfAbsent(sheetId, k -> new ArrayList<>()).add(di);
				}
			}
		}
	}

	/**
	 * For each cell with a rich-text "p" object, visited in ascending row and column order, places
	 * one picture per id in drawingsOrder using the size from that drawing's transform; ids
	 * missing from the drawings map are skipped.
	 */
	private static void addCellRichTextDrawings(ExportContext ctx, XSSFSheet sheet, JSONObject cellData) {
		for (Integer rowIdx : numericKeys(cellData)) {
			JSONObject rowObj = cellData.getJSONObject(String.valueOf(rowIdx));
			if (rowObj == null) continue;
			for (Integer colIdx : numericKeys(rowObj)) {
				JSONObject cellObj = rowObj.getJSONObject(String.valueOf(colIdx));
				if (cellObj == null) continue;
				JSONObject pObj = cellObj.getJSONObject("p");
				if (pObj == null) continue;
				JSONObject drawings = pObj.getJSONObject("drawings");
				JSONArray drawingsOrder = pObj.getJSONArray("drawingsOrder");
				if (drawings == null || drawingsOrder == null || drawingsOrder.isEmpty()) continue;
				for (int i = 0; i < drawingsOrder.size(); i++) {
					String did = drawingsOrder.getString(i);
					JSONObject drawing = drawings.getJSONObject(did);
					if (drawing == null) continue;
					String source = drawing.getString("source");
					String imageSourceType = drawing.getString("imageSourceType");
					JSONObject transform = drawing.getJSONObject("transform");
					// Without a transform both sizes stay 0, which makes placeCellDrawing keep the
					// picture's natural size.
					double wPx = transform != null ? transform.getDoubleValue("width") : 0;
					double hPx = transform != null ? transform.getDoubleValue("height") : 0;
					placeCellDrawing(ctx, sheet, rowIdx, colIdx, source, imageSourceType, wPx, hPx);
				}
			}
		}
	}

	/**
	 * Registers the image and anchors it between two cell corners; a blank source, an image that
	 * cannot be loaded, or any exception leaves the sheet without that picture.
	 */
	private static void placeSheetDrawing(ExportContext ctx, XSSFSheet sheet, DrawingInfo info) {
		if (StringUtils.isBlank(info.url)) return;
		try {
			int picIndex = getOrRegisterPicture(ctx, info.url, info.imageSourceType);
			if (picIndex < 0) return;
			// createDrawingPatriarch returns the sheet's existing drawing once one exists, so all
			// pictures on a sheet share one drawing.
			XSSFDrawing drawing = sheet.createDrawingPatriarch();
			XSSFClientAnchor anchor = new XSSFClientAnchor();
			anchor.setCol1(info.col1);
			anchor.setRow1(info.row1);
			// The end corner is clamped to be no earlier than the start, so a reversed transform
			// collapses onto the start cell instead of giving a negative extent.
			anchor.setCol2(Math.max(info.col1, info.col2));
			anchor.setRow2(Math.max(info.row1, info.row2));
			// 9525 EMUs make one pixel at 96 dpi (914400 EMUs per inch divided by 96), so a 10 px
			// offset is 95250 EMUs.
			anchor.setDx1(info.dx1Px * 9525);
			anchor.setDy1(info.dy1Px * 9525);
			anchor.setDx2(info.dx2Px * 9525);
			anchor.setDy2(info.dy2Px * 9525);
			drawing.createPicture(anchor, picIndex);
		} catch (Exception ignore) {
		}
	}

	/**
	 * Anchors the picture to the single cell at row and col; when both sizes are positive it is
	 * scaled against that cell's pixel size, otherwise resize() restores the image's natural size.
	 */
	private static void placeCellDrawing(ExportContext ctx, XSSFSheet sheet, int row, int col,
										 String source, String imageSourceType, double widthPx, double heightPx) {
		if (StringUtils.isBlank(source)) return;
		try {
			int picIndex = getOrRegisterPicture(ctx, source, imageSourceType);
			if (picIndex < 0) return;
			XSSFDrawing drawing = sheet.createDrawingPatriarch();
			XSSFClientAnchor anchor = new XSSFClientAnchor();
			anchor.setCol1(col);
			anchor.setRow1(row);
			anchor.setCol2(col + 1);
			anchor.setRow2(row + 1);
			XSSFPicture pic = drawing.createPicture(anchor, picIndex);
			if (widthPx > 0 && heightPx > 0) {
				double colWpx = sheet.getColumnWidthInPixels(col);
				double rowHpx = getRowHeightInPixels(sheet, row);
				// Fallbacks of 64 px and 20 px keep the scale ratios finite when the reported
				// width or height is not positive.
				if (colWpx <= 0) colWpx = 64;
				if (rowHpx <= 0) rowHpx = 20;
				// resize takes scale factors relative to the anchor cell, e.g. a 128 px wide image
				// in a 64 px column gives 2.0.
				pic.resize(widthPx / colWpx, heightPx / rowHpx);
			} else {
				pic.resize();
			}
		} catch (Exception ignore) {
		}
	}

	/**
	 * Uses the row's own height when it is set, otherwise the sheet default, and converts points
	 * to pixels at 96/72, so 15 pt becomes 20 px.
	 */
	private static double getRowHeightInPixels(XSSFSheet sheet, int rowIdx) {
		Row row = sheet.getRow(rowIdx);
		float pt = row != null && row.getHeightInPoints() > 0 ? row.getHeightInPoints() : sheet.getDefaultRowHeightInPoints();
		return pt * 96f / 72.0;
	}

	/**
	 * A failed decode or download returns -1 without caching, so the same source is tried again
	 * when it appears next. The key includes imageSourceType, so identical text under two types is
	 * stored separately.
	 */
	private static int getOrRegisterPicture(ExportContext ctx, String source, String imageSourceType) {
		String key = imageSourceType + ":" + source;
		Integer idx = ctx.pictureIndexCache.get(key);
		if (idx != null) return idx;
		byte[] data = null;
		// Only the exact type "BASE64" is decoded locally; every other type, including null, is
		// treated as a URL and downloaded.
		if ("BASE64".equals(imageSourceType)) {
			data = decodeBase64Image(source);
		} else {
			data = downloadImage(source);
		}
		if (data == null || data.length == 0) return -1;
		int pictureType = detectPictureType(source, imageSourceType);
		int index = ctx.workbook.addPicture(data, pictureType);
		ctx.pictureIndexCache.put(key, index);
		return index;
	}

	/**
	 * Returns null for blank or undecodable input, which makes the caller skip the picture.
	 */
	private static byte[] decodeBase64Image(String source) {
		if (StringUtils.isBlank(source)) return null;
		try {
			String base64Data = source;
			// 移除 Data URL 前缀（如果存在）
			if (source.contains(",")) {
				base64Data = source.substring(source.indexOf(",") + 1);
			}
			return Base64.getDecoder().decode(base64Data);
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * For BASE64 sources the type comes from the data-URL prefix up to the first semicolon, for
	 * other sources from the file extension; PNG is the fallback either way, and BMP maps to POI's
	 * DIB type.
	 */
	private static int detectPictureType(String source, String imageSourceType) {
		if ("BASE64".equals(imageSourceType)) {
			// 从 Data URL 检测类型
			if (source.contains("data:image/")) {
				String mimeType = source.substring(0, source.indexOf(";"));
				if (mimeType.contains("png")) return Workbook.PICTURE_TYPE_PNG;
				if (mimeType.contains("jpeg") || mimeType.contains("jpg")) return Workbook.PICTURE_TYPE_JPEG;
				if (mimeType.contains("bmp")) return Workbook.PICTURE_TYPE_DIB;
			}
			return Workbook.PICTURE_TYPE_PNG; // 默认 PNG
		} else {
			// URL 检测类型
			return detectPictureType(source);
		}
	}
	/**
	 * The suffix check is case-insensitive on the whole string, so "photo.JPG" maps to JPEG;
	 * anything else falls back to PNG.
	 */
	private static int detectPictureType(String url) {
		String lower = url.toLowerCase(Locale.ROOT);
		if (lower.endsWith(".png")) return Workbook.PICTURE_TYPE_PNG;
		if (lower.endsWith(".jpg") || lower.endsWith(".jpeg")) return Workbook.PICTURE_TYPE_JPEG;
		if (lower.endsWith(".bmp")) return Workbook.PICTURE_TYPE_DIB;
		return Workbook.PICTURE_TYPE_PNG;
	}

	/**
	 * Fetches through ProtectedContentUtils.downloadFile with 10000 as its second argument; a
	 * response that is not OK gives null, so the picture is skipped.
	 */
	private static byte[] downloadImage(String urlStr) {
		if (StringUtils.isBlank(urlStr)) return null;
		HttpResponse res = ProtectedContentUtils.downloadFile(urlStr, 10000);
		if (!res.isOk()) {
			return null;
		}
		// The whole body is read into memory; getOrRegisterPicture rejects an empty result.
		return IoUtil.readBytes(res.bodyStream());
	}

	/* ====================== 单元格及样式 ====================== */

	private static void applyCellValueAndType(JSONObject cellObj, XSSFCell cell, Map<String, String> sharedFormulas, ExportContext ctx) {
		// 富文本单元格只写入纯文本
		if (cellObj.containsKey("p")) {
			// A cell with a "p" key is written as plain text and returns early, so its formula,
			// shared-formula id and type fields are not used; its images are placed later by
			// addCellRichTextDrawings.
			JSONObject pObj = cellObj.getJSONObject("p");
			String text = extractPlainTextFromRich(pObj);
			cell.setCellValue(text);
			return;
		}
		// Precedence is rich text, then an explicit formula, then a shared-formula id, then a
		// plain typed value.
		String formula = cellObj.getString("f");
		String si = cellObj.getString("si");
		if (!StringUtils.isBlank(formula)) {
			// A leading "=" is stripped because setCellFormula takes the formula body, e.g.
			// "=SUM(A1:A3)" becomes SUM(A1:A3).
			if (formula.startsWith("=")) formula = formula.substring(1);
			cell.setCellFormula(formula);
			if (!StringUtils.isBlank(si)) {
				// Only the first formula seen for an si is recorded; later cells that carry their
				// own f keep it.
				sharedFormulas.putIfAbsent(si, formula);
			}
			// The value v is written after the formula, so it is stored as the formula's cached
			// result.
			if (cellObj.containsKey("v")) {
				setCellValueByInferredType(cell, cellObj.get("v"));
			}
			return;
		}
		if (!StringUtils.isBlank(si)) {
			String f = sharedFormulas.get(si);
			// If no cell with this si has been visited yet, no formula is set and only the value,
			// if any, is written.
			if (f != null) {
				cell.setCellFormula(f);
			}
			if (cellObj.containsKey("v")) {
				setCellValueByInferredType(cell, cellObj.get("v"));
			}
			return;
		}
		if (cellObj.containsKey("v")) {
			Object val = cellObj.get("v");
			// t selects the type: 1 string, 2 number (text when unparseable, e.g. "12a"), 3
			// boolean, 4 forced text; a missing or other t infers the type from the value.
			int t = cellObj.getIntValue("t");
			switch (t) {
				case 1 -> cell.setCellValue(safeString(val));
				case 2 -> {
					Double d = toDouble(val);
					if (d != null) cell.setCellValue(d);
					else cell.setCellValue(safeString(val));
				}
				// Only the string "1" or Boolean true give true; anything else, e.g. 0, gives
				// false.
				case 3 -> cell.setCellValue("1".equals(String.valueOf(val)) || Boolean.TRUE.equals(val));
				case 4 -> {
					cell.setCellValue(safeString(val));
					ensureTextDataFormat(cell);
				}
				default -> setCellValueByInferredType(cell, val);
			}
		}
	}

	/**
	 * null clears the cell, numbers and booleans keep their types, and strings become numbers only
	 * when they are plain decimals.
	 */
	private static void setCellValueByInferredType(XSSFCell cell, Object v) {
		if (v == null) {
			cell.setBlank();
			return;
		}
		if (v instanceof Number n) {
			cell.setCellValue(n.doubleValue());
		} else if (v instanceof Boolean b) {
			cell.setCellValue(b);
		} else {
			String s = v.toString();
			Double d = toDouble(v);
			if (d != null && s.matches("-?\\d+(\\.\\d+)?")) {
				cell.setCellValue(d);
			} else {
				cell.setCellValue(s);
			}
		}
	}

	/**
	 * Gives a t = 4 cell the "@" text format by cloning its current style, so other cells sharing
	 * that style keep their format.
	 */
	private static void ensureTextDataFormat(XSSFCell cell) {
		CellStyle style = cell.getCellStyle();
		if (style == null || style == cell.getSheet().getWorkbook().createCellStyle()) {
			return;
		}
		XSSFWorkbook wb = (XSSFWorkbook) cell.getSheet().getWorkbook();
		// getFormat returns the index of "@", registering it in the workbook's formats on first
		// use.
		short textFmt = wb.createDataFormat().getFormat("@");
		if (style.getDataFormat() != textFmt) {
			// A style that already has "@" is left as is; otherwise each call adds one new cloned
			// style.
			XSSFCellStyle cloned = wb.createCellStyle();
			cloned.cloneStyleFrom(style);
			cloned.setDataFormat(textFmt);
			cell.setCellStyle(cloned);
		}
	}

	/**
	 * Returns body.dataStream when present, otherwise the whole p object serialized as JSON; a
	 * null p gives an empty string.
	 */
	private static String extractPlainTextFromRich(JSONObject pObj) {
		if (pObj == null) return "";
		JSONObject body = pObj.getJSONObject("body");
		if (body != null) {
			String ds = body.getString("dataStream");
			if (ds != null) return ds;
		}
		return pObj.toJSONString();
	}

	/**
	 * s may be an id looked up in the workbook styles map or an inline style object; an unknown
	 * id, a missing s or any other type falls back to the sheet default, and with no default the
	 * cell keeps its current style.
	 */
	private static void applyCellStyle(ExportContext ctx, JSONObject stylesObj, JSONObject cellObj,
									   XSSFCell cell, CellStyle defaultStyle) {
		Object sRef = cellObj.get("s");
		CellStyle style = null;
		if (sRef instanceof String sid) {
			JSONObject sd = stylesObj == null ? null : stylesObj.getJSONObject(sid);
			if (sd != null) {
				style = buildOrGetStyle(ctx, sd, sid);
			}
		} else if (sRef instanceof JSONObject inlineStyle) {
			style = buildOrGetStyle(ctx, inlineStyle, null);
		}
		if (style == null && defaultStyle != null) {
			style = defaultStyle;
		}
		if (style != null) {
			cell.setCellStyle(style);
		}
	}

	/**
	 * Builds a POI style, with a new font of its own, from the Univer style fields and caches it
	 * under the key below. Because each new style adds a font, the cache keeps the style and font
	 * counts tied to distinct definitions rather than to cells.
	 */
	private static CellStyle buildOrGetStyle(ExportContext ctx, JSONObject styleObj, String styleId) {
		if (styleObj == null) return null;
		// Named styles are keyed by id alone, so two ids with identical content get separate
		// styles; inline styles are keyed by their serialized JSON.
		String key = styleId != null ? "ID:" + styleId : "OBJ:" + styleObj.toJSONString();
		CellStyle cached = ctx.styleCache.get(key);
		if (cached != null) return cached;

		XSSFWorkbook workbook = ctx.workbook;
		XSSFCellStyle cs = workbook.createCellStyle();
		XSSFFont font = workbook.createFont();

		if (styleObj.containsKey("ff")) font.setFontName(styleObj.getString("ff"));
		// fs is read as points and cast to short, e.g. 11 gives an 11 pt font.
		if (styleObj.containsKey("fs")) font.setFontHeightInPoints((short) styleObj.getIntValue("fs"));
		if (styleObj.getIntValue("it") == 1) font.setItalic(true);
		if (styleObj.getIntValue("bl") == 1) font.setBold(true);
		JSONObject ul = styleObj.getJSONObject("ul");
		// Underline and strikethrough are turned on only when their s flag is 1.
		if (ul != null && ul.getIntValue("s") == 1) font.setUnderline(Font.U_SINGLE);
		JSONObject st = styleObj.getJSONObject("st");
		if (st != null && st.getIntValue("s") == 1) font.setStrikeout(true);
		JSONObject clr = styleObj.getJSONObject("cl");
		if (clr != null) {
			XSSFColor fc = parseColor(clr.getString("rgb"));
			if (fc != null) font.setColor(fc);
		}
		int va = styleObj.getIntValue("va");
		// va 2 means subscript and 3 superscript; other values leave the normal baseline.
		if (va == 2) font.setTypeOffset(Font.SS_SUB);
		else if (va == 3) font.setTypeOffset(Font.SS_SUPER);
		cs.setFont(font);

		// 背景
		JSONObject bg = styleObj.getJSONObject("bg");
		if (bg != null) {
			XSSFColor bc = parseColor(bg.getString("rgb"));
			if (bc != null) {
				// A background becomes a solid fill whose foreground color is the background
				// color.
				cs.setFillForegroundColor(bc);
				cs.setFillPattern(FillPatternType.SOLID_FOREGROUND);
			}
		}

		// 边框
		JSONObject bd = styleObj.getJSONObject("bd");
		if (bd != null) {
			// Only sides present in bd are styled; absent sides get no border.
			applyBorder(bd.getJSONObject("t"), cs, BorderSide.TOP);
			applyBorder(bd.getJSONObject("b"), cs, BorderSide.BOTTOM);
			applyBorder(bd.getJSONObject("l"), cs, BorderSide.LEFT);
			applyBorder(bd.getJSONObject("r"), cs, BorderSide.RIGHT);
		}

		// 对齐
		int ht = styleObj.getIntValue("ht");
		// ht and vt values 1 to 3 map to start, center and end; other values keep POI's defaults.
		if (ht == 1) cs.setAlignment(HorizontalAlignment.LEFT);
		else if (ht == 2) cs.setAlignment(HorizontalAlignment.CENTER);
		else if (ht == 3) cs.setAlignment(HorizontalAlignment.RIGHT);

		int vt = styleObj.getIntValue("vt");
		if (vt == 1) cs.setVerticalAlignment(VerticalAlignment.TOP);
		else if (vt == 2) cs.setVerticalAlignment(VerticalAlignment.CENTER);
		else if (vt == 3) cs.setVerticalAlignment(VerticalAlignment.BOTTOM);

		int tb = styleObj.getIntValue("tb");
		// Only tb 3 turns on wrapping.
		if (tb == 3) cs.setWrapText(true);

		// 文本旋转
		JSONObject tr = styleObj.getJSONObject("tr");
		if (tr != null) {
			// v 1 maps to 90; otherwise the angle a is negated, e.g. 45 gives -45, and angles
			// outside -90 to 90 leave rotation unset.
			if (tr.getIntValue("v") == 1) {
				cs.setRotation((short) 90);
			} else {
				int a = tr.getIntValue("a");
				if (a >= -90 && a <= 90) {
					cs.setRotation((short) -a);
				}
			}
		}

		// 数字格式
		JSONObject n = styleObj.getJSONObject("n");
		if (n != null) {
			String pattern = n.getString("pattern");
			if (!StringUtils.isBlank(pattern)) {
				// getFormat reuses the index of a known pattern or registers the new one.
				short fmt = workbook.createDataFormat().getFormat(pattern);
				cs.setDataFormat(fmt);
			}
		}

		// The style is cached only once it is complete.
		ctx.styleCache.put(key, cs);
		return cs;
	}

	private enum BorderSide {TOP, BOTTOM, LEFT, RIGHT}

	/**
	 * Sets one side's line style and, when given, its color; s goes through mapBorderStyle, so a
	 * missing s draws a thin line.
	 */
	private static void applyBorder(JSONObject borderObj, XSSFCellStyle cs, BorderSide side) {
		if (borderObj == null) return;
		int s = borderObj.getIntValue("s");
		BorderStyle bs = mapBorderStyle(s);
		XSSFColor color = null;
		JSONObject cl = borderObj.getJSONObject("cl");
		if (cl != null) {
			color = parseColor(cl.getString("rgb"));
		}
		switch (side) {
			case TOP -> {
				cs.setBorderTop(bs);
				if (color != null) cs.setTopBorderColor(color);
			}
			case BOTTOM -> {
				cs.setBorderBottom(bs);
				if (color != null) cs.setBottomBorderColor(color);
			}
			case LEFT -> {
				cs.setBorderLeft(bs);
				if (color != null) cs.setLeftBorderColor(color);
			}
			case RIGHT -> {
				cs.setBorderRight(bs);
				if (color != null) cs.setRightBorderColor(color);
			}
		}
	}

	/**
	 * 1 to 5 map to medium, dashed, dotted, double and thick; 0 and any other value give thin.
	 */
	private static BorderStyle mapBorderStyle(int s) {
		return switch (s) {
			case 1 -> BorderStyle.MEDIUM;
			case 2 -> BorderStyle.DASHED;
			case 3 -> BorderStyle.DOTTED;
			case 4 -> BorderStyle.DOUBLE;
			case 5 -> BorderStyle.THICK;
			default -> BorderStyle.THIN;
		};
	}

	/* ====================== 工具函数 ====================== */

	private static int pxToColumnWidthUnits(int px) {
		// 近似：1 个字符 ~ 7px，列宽单位 = 字符宽度 * 256
		return (int) Math.round(px / 7.0 * 256);
	}

	private static float pxToPoints(int px) {
		return (float) (px * 0.75); // 96dpi 中 1pt =1/72 inch ; px→pt = px*72/96
	}

	/**
	 * Keeps keys that parse as non-negative ints and sorts them numerically, so "10" follows "9"
	 * rather than "1"; other keys are dropped.
	 */
	private static List<Integer> numericKeys(JSONObject obj) {
		List<Integer> list = new ArrayList<>();
		for (String k : obj.keySet()) {
			int v = parseIntSafe(k, -1);
			if (v >= 0) list.add(v);
		}
		Collections.sort(list);
		return list;
	}

	/**
	 * Any parse failure, including null or out-of-range input, returns def.
	 */
	private static int parseIntSafe(String s, int def) {
		try {
			return Integer.parseInt(s);
		} catch (Exception e) {
			return def;
		}
	}

	/**
	 * Numbers convert directly; other values are parsed from toString, and null or unparseable
	 * input gives null.
	 */
	private static Double toDouble(Object v) {
		if (v == null) return null;
		if (v instanceof Number n) return n.doubleValue();
		try {
			return Double.parseDouble(v.toString());
		} catch (Exception e) {
			return null;
		}
	}

	private static String safeString(Object v) {
		return v == null ? "" : String.valueOf(v);
	}

	/**
	 * Accepts "rgb(r, g, b)" with exactly three integers, or hex in three- or six-digit form with
	 * an optional "#"; anything else returns null so the caller leaves the color unset.
	 */
	private static XSSFColor parseColor(String rgb) {
		if (StringUtils.isBlank(rgb)) return null;
		String s = rgb.trim();
		// rgb(...) 支持
		if (s.startsWith("rgb(") && s.endsWith(")")) {
			// Non-integers or components outside 0 to 255, which Color rejects, make the rgb form
			// return null.
			try {
				String content = s.substring(4, s.length() - 1);
				String[] parts = content.split(",");
				if (parts.length == 3) {
					int r = Integer.parseInt(parts[0].trim());
					int g = Integer.parseInt(parts[1].trim());
					int b = Integer.parseInt(parts[2].trim());
					Color c = new Color(r, g, b);
					return new XSSFColor(c, null);
				}
			} catch (Exception ignore) {
				return null;
			}
		}
		if (s.startsWith("#")) s = s.substring(1);
		if (s.length() == 3) {
			// Short hex doubles each digit, e.g. "#1af" becomes "11aaff".
			s = "" + s.charAt(0) + s.charAt(0) + s.charAt(1) + s.charAt(1) + s.charAt(2) + s.charAt(2);
		}
		if (s.length() != 6) return null;
		try {
			int r = Integer.parseInt(s.substring(0, 2), 16);
			int g = Integer.parseInt(s.substring(2, 4), 16);
			int b = Integer.parseInt(s.substring(4, 6), 16);
			Color c = new Color(r, g, b);
			return new XSSFColor(c, null);
		} catch (Exception e) {
			return null;
		}
	}
}
