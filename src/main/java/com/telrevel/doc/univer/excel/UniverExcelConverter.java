/*
 * Converts an XLSX workbook, read through Apache POI, into a WorkbookData model. Each sheet
 * becomes a WorksheetData with freeze, merge, row, column and cell maps. Cell styles are converted
 * once and shared across the workbook by generated id, and pictures are gathered into one
 * JSON-encoded drawing resource. readWorkbook drives the work and hands parseSheet the workbook's
 * style map and a style cache, so style ids stay shared across sheets. Every id comes from
 * getShortId, whose static counter advances on each call, so ids are drawn in this order: the
 * workbook, then for each sheet its id, its new style ids and its picture ids.
 */
package com.telrevel.doc.univer.excel;

import cn.hutool.core.io.FileUtil;

import com.alibaba.fastjson2.JSON;
import com.telrevel.doc.sheet.model.BorderData;
import com.telrevel.doc.sheet.model.CellData;
import com.telrevel.doc.sheet.model.ColorData;
import com.telrevel.doc.sheet.model.ColumnData;
import com.telrevel.doc.sheet.model.DrawingData;
import com.telrevel.doc.sheet.model.DrawingItemData;
import com.telrevel.doc.sheet.model.FreezeData;
import com.telrevel.doc.sheet.model.MergeData;
import com.telrevel.doc.sheet.model.NumberFormatData;
import com.telrevel.doc.sheet.model.ResourceData;
import com.telrevel.doc.sheet.model.RichTextData;
import com.telrevel.doc.sheet.model.RowData;
import com.telrevel.doc.sheet.model.StyleData;
import com.telrevel.doc.sheet.model.TrData;
import com.telrevel.doc.sheet.model.WorkbookData;
import com.telrevel.doc.sheet.model.WorksheetData;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.poi.ss.usermodel.BorderStyle;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.RichTextString;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.VerticalAlignment;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;
import org.apache.poi.xssf.usermodel.XSSFClientAnchor;
import org.apache.poi.xssf.usermodel.XSSFColor;
import org.apache.poi.xssf.usermodel.XSSFDrawing;
import org.apache.poi.xssf.usermodel.XSSFFont;
import org.apache.poi.xssf.usermodel.XSSFPicture;
import org.apache.poi.xssf.usermodel.XSSFShape;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

public class UniverExcelConverter {
    //短ID序号初始值
    private static int shortIdSeq = 100000;
    //短ID字符集
    private static final String SHORT_ID_CHARS = "a8Zk2W0wQb1yJpR6sTzXv3u4L5nM7oN9cBfCgDhEiFjGlHmIoPqSrStUvWxY";

    /**
     * Converts one hard-coded local file and writes the resulting model next to it as UTF-8 JSON
     * through fastjson2.
     */
    public static void main(String[] args) throws IOException {
        File excelFile =  new File("d:/web/univerOut.xlsx");
        FileUtil.writeUtf8String(JSON.toJSONString(readWorkbook(excelFile.toPath())), new File("d:/web/univerOut.json"));
    }

    /**
     * 生成短ID，不足6位时补随机字符
     */
    private static String getShortId() {
        // The post-increment returns the current counter and advances the shared static value, so
        // successive calls work on successive numbers.
        int num = shortIdSeq ++;
        StringBuilder sb = new StringBuilder();
        int base = SHORT_ID_CHARS.length();
        // Writes num in base SHORT_ID_CHARS.length(), least significant digit first. The counter
        // starts positive, so the loop runs at least once.
        while (num > 0) {
            sb.append(SHORT_ID_CHARS.charAt(num % base));
            num /= base;
        }
        // 补随机字符到6位
        while (sb.length() < 6) {
            // Padding is appended after the digits and is random, so the same counter value can
            // give different ids in different runs.
            sb.append(SHORT_ID_CHARS.charAt((int) (Math.random() * base)));
        }
        // After reversal the padding comes first, then the digits from most significant to least
        // significant.
        return sb.reverse().toString(); // 反转顺序
    }

    /**
     * Joins every non-null V of every sheet into one string, with a space after each value and an
     * extra space after each row map. A null workbook or a null sheet map yields an empty string.
     * Sheets keep insertion order when built by readWorkbook. Rows and cells come from the
     * HashMaps built in parseCellData, so the text need not follow sheet order.
     */
    public static String readTextContent(WorkbookData workbookData) {
        StringBuilder sb = new StringBuilder();
        if (workbookData == null || workbookData.getSheets() == null) {
            return "";
        }
        for (WorksheetData sheet : workbookData.getSheets().values()) {
            if (sheet.getCellData() == null) {
                continue;
            }
            for (Map<String, CellData> stringCellDataMap : sheet.getCellData().values()) {
                if (stringCellDataMap == null) {
                    continue;
                }
                for (CellData cellData : stringCellDataMap.values()) {
                    if (cellData != null && cellData.getV() != null) {
                        sb.append(cellData.getV()).append(" ");
                    }
                }
                sb.append(" ");
            }
        }
        return sb.toString();
    }

    /**
     * 核心转换方法，返回资源数据集合，可能包含Excel解析出来的工作簿和一些图片等资源
     * @param excelFile Excel文件路径
     * @return WorkbookData工作簿实体类对象
     */
    public static WorkbookData readWorkbook(Path excelFile) throws IOException {
        // try-with-resources closes the file stream whether parsing returns or throws.
        try (InputStream inputStream = Files.newInputStream(excelFile)) {
            return readWorkbook(inputStream);
        }
    }

    /**
     * 核心转换方法，返回资源数据集合，可能包含Excel解析出来的工作簿和一些图片等资源
     * @param inputStream 文件输入流
     * @return WorkbookData工作簿实体类对象
     */
    public static WorkbookData readWorkbook(InputStream inputStream) throws IOException {
        XSSFWorkbook xssfWorkbook = new XSSFWorkbook(inputStream);
        WorkbookData workbookData = new WorkbookData();
        workbookData.setId(getShortId());
        // The name is the title from the core document properties, so a file without a title gives
        // whatever getTitle reports for a missing value.
        workbookData.setName(xssfWorkbook.getProperties().getCoreProperties().getTitle());
        // App version and locale are fixed constants; they are not read from the file.
        workbookData.setAppVersion("0.10.7");
        workbookData.setLocale("zhCN");
        // styleMap is the workbook-wide style table that parseCellData fills with new StyleData
        // under generated ids.
        Map<String, StyleData> styleMap = new HashMap<>();
        workbookData.setStyles(styleMap);
        List<String> sheetOrderList = new ArrayList<>();
        Map<String, WorksheetData> worksheetDataMap = new LinkedHashMap<>();
        workbookData.setSheetOrder(sheetOrderList);
        workbookData.setSheets(worksheetDataMap);
        // 返回的资源数据
        List<ResourceData> resourceDataList = new ArrayList<>();
        workbookData.setResources(resourceDataList);

        // 获取所有样式，转成univer格式并存储起来
        Map<String, String> workbookStyleCache = new HashMap<>();

        // 存储所有Sheet的多媒体数据
        List<DrawingData> sheetDrawingDataList = new ArrayList<>();

        // workbookStyleCache maps a style's toString() to its id. Like styleMap it is shared by
        // every sheet, so a style repeated on several sheets is converted only once.
        for (int i = 0; i < xssfWorkbook.getNumberOfSheets(); i++) {
            XSSFSheet sheet = xssfWorkbook.getSheetAt(i);
            // The sheet id is drawn before parseSheet, so it precedes this sheet's style ids. It
            // goes into sheetOrderList and is the key in worksheetDataMap, a LinkedHashMap that
            // keeps workbook order.
            String sheetId = getShortId();
            sheetOrderList.add(sheetId);
            WorksheetData worksheetData = parseSheet(sheet, sheetId, styleMap, workbookStyleCache);
            worksheetDataMap.put(sheetId, worksheetData);

            // 提取多媒体等资源数据
            XSSFDrawing drawing = sheet.getDrawingPatriarch();
            // A sheet without a drawing layer skips picture extraction; its cell data is already
            // stored above.
            if (drawing == null) {
                continue;
            }
            DrawingData drawingData = new DrawingData();
            drawingData.setSheetId(sheetId);
            Map<String, DrawingItemData> dataMap = new HashMap<>();
            List<String> order = new ArrayList<>();
            for (XSSFShape shape : drawing.getShapes()) {
                // Only picture shapes are converted; other shape types are skipped.
                if (shape instanceof XSSFPicture) {
                    XSSFPicture picture = (XSSFPicture) shape;
                    // This anchor supplies both the from and the to corner used below.
                    XSSFClientAnchor from = picture.getPreferredSize(); // 获取左上角行列
                    // 图片ID
                    String drawingId = getShortId();
                    order.add(drawingId);
                    DrawingItemData imageData = new DrawingItemData();
                    imageData.setDrawingId(drawingId);
                    imageData.setDrawingType(0);
                    imageData.setImageSourceType("BASE64");
                    byte[] imageBytes = picture.getPictureData().getData();
                    String mimeType = picture.getPictureData().getMimeType();
                    // The image is embedded inline as a data URI. For example, a PNG part gives
                    // "data:image/png;base64," followed by the encoded bytes.
                    String source = "data:" + mimeType + ";base64," + Base64.getEncoder().encodeToString(imageBytes);
                    imageData.setSource(source);
                    // 根据Excel中图片在单元格中的位置，来计算图片在Sheet中的位置
                    Map<String, Object> sheetTransform = new HashMap<>();
                    Map<String, Object> fromData = new HashMap<>();
                    fromData.put("column", from.getCol1());
                    fromData.put("row", from.getRow1());
                    // Anchor offsets are in EMUs, so dividing by 9525 gives pixels: an offset of
                    // 19050 becomes 2.0. Column and row remain zero-based indexes.
                    fromData.put("columnOffset", from.getDx1() / 9525.0); // px
                    fromData.put("rowOffset", from.getDy1() / 9525.0); // px
                    Map<String, Object> toData = new HashMap<>();
                    toData.put("column", from.getCol2());
                    toData.put("row", from.getRow2());
                    toData.put("columnOffset", from.getDx2() / 9525.0);
                    toData.put("rowOffset", from.getDy2() / 9525.0);
                    sheetTransform.put("from", fromData);
                    sheetTransform.put("to", toData);
                    imageData.setSheetTransform(sheetTransform);
                    // 图片的长宽像素
                    Map<String, Object> transform = new HashMap<>();
                    // Width and height come from the picture's image dimension, not from the
                    // anchor cells above.
                    transform.put("width", picture.getImageDimension().getWidth());
                    transform.put("height", picture.getImageDimension().getHeight());
                    imageData.setTransform(transform);
                    // 当前图片放到集合中
                    dataMap.put(drawingId, imageData);
                }
            }
            // A drawing with only non-picture shapes leaves the map empty and is left out, so only
            // sheets with at least one picture appear in the resource.
            if (!dataMap.isEmpty()) {
                drawingData.setOrder(order);
                drawingData.setData(dataMap);
                sheetDrawingDataList.add(drawingData);
            }
        }
        // Pictures from all sheets go into one resource whose data is a JSON string keyed by sheet
        // id. If there are no pictures anywhere, no resource is added and the list stays empty.
        if (!sheetDrawingDataList.isEmpty()) {
            ResourceData resourceData = new ResourceData();
            resourceData.setName("SHEET_DRAWING_PLUGIN");
            Map<String, DrawingData> resData = new LinkedHashMap<>();
            for (DrawingData drawingData : sheetDrawingDataList) {
                resData.put(drawingData.getSheetId(), drawingData);
            }
            resourceData.setData(JSON.toJSONString(resData));
            resourceDataList.add(resourceData);
        }
        // The workbook is closed only after every sheet and picture has been read, because POI
        // objects are used up to this point.
        xssfWorkbook.close();
        return workbookData;
    }

    /**
     * Builds one sheet by calling the parse helpers. The style map and cache are passed straight
     * to parseCellData, so its style ids are workbook-wide.
     */
    private static WorksheetData parseSheet(XSSFSheet sheet, String sheetId, Map<String, StyleData> styleMap, Map<String, String> workbookStyleCache) {
        WorksheetData worksheetData = new WorksheetData();
        worksheetData.setId(sheetId);
        worksheetData.setName(sheet.getSheetName());
        // Tab color stays as POI's ARGB hex string, or an empty string when none is set. Unlike
        // cell colors, it is not passed through argbToWebColor.
        worksheetData.setTabColor(sheet.getTabColor() != null ? sheet.getTabColor().getARGBHex() : "");
        // Hidden state is looked up on the workbook by this sheet's index and stored as 1 or 0.
        worksheetData.setHidden(sheet.getWorkbook().isSheetHidden(sheet.getWorkbook().getSheetIndex(sheet)) ? 1 : 0);
        // Counts have floors. A last row index of 49 gives 50, raised to 1000, while 1499 gives
        // 1500. Columns are reported as at least 20.
        worksheetData.setRowCount(Math.max(sheet.getLastRowNum() + 1, 1000));
        worksheetData.setColumnCount(Math.max(getMaxColCount(sheet), 20));
        // The default width is in characters and becomes pixels at 7 per character, so 8 becomes
        // 56. The default row height in points is divided by 0.75, so 15 points becomes 20 pixels.
        worksheetData.setDefaultColumnWidth(sheet.getDefaultColumnWidth() * 7);
        worksheetData.setDefaultRowHeight((int) (sheet.getDefaultRowHeightInPoints() / 0.75));
        worksheetData.setFreeze(parseFreeze(sheet));
        worksheetData.setMergeData(parseMerge(sheet));
        worksheetData.setRowData(parseRowData(sheet));
        worksheetData.setColumnData(parseColData(sheet));
        worksheetData.setShowGridlines(sheet.isDisplayGridlines() ? 1 : 0);
        worksheetData.setRightToLeft(sheet.isRightToLeft() ? 1 : 0);
        // 单元格样式
        worksheetData.setCellData(parseCellData(sheet, styleMap, workbookStyleCache));
        return worksheetData;
    }

    /**
     * Returns the largest getLastCellNum over the physical rows. That value is one past the last
     * cell index, so a row whose last cell is in column 4 counts 5. Rows with no cells report -1,
     * and an empty sheet gives 0.
     */
    private static int getMaxColCount(XSSFSheet sheet) {
        short colCount = 0;
        for (Row row : sheet) {
            if (row.getLastCellNum() > colCount) {
                colCount = row.getLastCellNum();
            }
        }
        return colCount;
    }
    private static FreezeData parseFreeze(XSSFSheet sheet) {
        FreezeData freezeData = new FreezeData();
        // Only a frozen pane is copied. A split pane, or no pane at all, gives zero splits and -1
        // for start row and column.
        if (sheet.getPaneInformation() != null && sheet.getPaneInformation().isFreezePane()) {
            freezeData.setXSplit((int) sheet.getPaneInformation().getHorizontalSplitPosition());
            freezeData.setYSplit((int) sheet.getPaneInformation().getVerticalSplitPosition());
            freezeData.setStartRow((int) sheet.getPaneInformation().getHorizontalSplitTopRow());
            freezeData.setStartColumn((int) sheet.getPaneInformation().getVerticalSplitLeftColumn());
        } else {
            // 默认值
            freezeData.setXSplit(0);
            freezeData.setYSplit(0);
            freezeData.setStartRow(-1);
            freezeData.setStartColumn(-1);
        }
        return freezeData;
    }
    private static List<MergeData> parseMerge(XSSFSheet sheet) {
        List<MergeData> mergeDataList = new ArrayList<>();
        // Each merged region is copied as inclusive, zero-based start and end rows and columns, in
        // POI's region order.
        for (int i = 0; i < sheet.getNumMergedRegions(); i++) {
            CellRangeAddress region = sheet.getMergedRegion(i);
            MergeData mergeData = new MergeData();
            mergeData.setStartRow(region.getFirstRow());
            mergeData.setEndRow(region.getLastRow());
            mergeData.setStartColumn(region.getFirstColumn());
            mergeData.setEndColumn(region.getLastColumn());
            mergeDataList.add(mergeData);
        }
        return mergeDataList;
    }
    private static Map<String, RowData> parseRowData(XSSFSheet sheet) {
        Map<String, RowData> rowDataMap = new HashMap<>();
        // Only rows that physically exist get an entry, keyed by their zero-based index as a
        // string.
        for (Row row : sheet) {
            RowData rowData = new RowData();
            // Point heights become pixels, so 15 points gives 20.0. A non-positive height passes
            // null to setH.
            rowData.setH(row.getHeightInPoints() > 0 ? row.getHeightInPoints() / 0.75 : null);
            rowData.setHd(row.getZeroHeight() ? 1 : 0);
            rowDataMap.put(String.valueOf(row.getRowNum()), rowData);
        }
        return rowDataMap;
    }
    private static Map<String, ColumnData> parseColData(XSSFSheet sheet) {
        Map<String, ColumnData> colDataMap = new HashMap<>();
        // Columns run from 0 up to the widest row, so columns beyond the last used cell get no
        // entry.
        int colCount = getMaxColCount(sheet);
        for (int i = 0; i < colCount; i++) {
            ColumnData colData = new ColumnData();
            // POI widths are in 1/256 of a character: 2048 gives 8 characters, then 56.0, rounded
            // to 56 pixels.
            colData.setW((int) Math.round(sheet.getColumnWidth(i) * 7.0 / 256.0)); // 字符数转像素，简化计算
            colData.setHd(sheet.isColumnHidden(i) ? 1 : 0);
            colDataMap.put(String.valueOf(i), colData);
        }
        return colDataMap;
    }
    private static Map<String, Map<String, CellData>> parseCellData(XSSFSheet sheet, Map<String, StyleData> styleMap, Map<String, String> workbookStyleCache) {
        Map<String, Map<String, CellData>> cellDataMap = new HashMap<>();
        // Rows and cells are both keyed by zero-based index strings, matching the row keys of
        // parseRowData.
        for (Row row : sheet) {
            Map<String, CellData> rowMap = new HashMap<>();
            for (Cell cell : row) {
                CellData cellData = new CellData();
                cellData.setT(getCellType(cell));
                Object value = getCellValue(cell);
                if (value != null) {
                    cellData.setV(value);
                }
                // 处理公式
                if (cell.getCellType() == CellType.FORMULA) {
                    // POI returns the formula without a leading "=", so it is prefixed here. The
                    // value set above is the cached result.
                    cellData.setF("=" + cell.getCellFormula());
                }
                // 处理富文本
                if (cell.getCellType() == CellType.STRING && cell.getRichStringCellValue() != null && cell.getRichStringCellValue().numFormattingRuns() > 0) {
                    // Any formatting run triggers setP, but parseRichText passes on only the plain
                    // string.
                    cellData.setP(parseRichText(cell.getRichStringCellValue()));
                }
                // 处理样式
                CellStyle cellStyle = cell.getCellStyle();
                if (cellStyle != null) {
                    // Styles are deduplicated by their toString() text. On a miss, a new id is
                    // drawn, the converted StyleData goes into styleMap and the cache records the
                    // id, so later cells with the same text reuse it.
                    String styleId = workbookStyleCache.get(cellStyle.toString());
                    if (styleId == null) {
                        styleId = getShortId();
                        styleMap.put(styleId, parseStyle(cellStyle));
                        workbookStyleCache.put(cellStyle.toString(), styleId);
                    }
                    cellData.setS(styleId);
                }
                rowMap.put(String.valueOf(cell.getColumnIndex()), cellData);
            }
            cellDataMap.put(String.valueOf(row.getRowNum()), rowMap);
        }
        return cellDataMap;
    }
    /**
     * Maps POI types to 1, 2 and 3 for string, numeric and boolean. A formula uses its cached
     * result type. Blank, error and unlisted types give 1.
     */
    private static int getCellType(Cell cell) {
        switch (cell.getCellType()) {
            case STRING: return 1;
            case NUMERIC: return 2;
            case BOOLEAN: return 3;
            case FORMULA: return cell.getCachedFormulaResultType() == CellType.NUMERIC ? 2 : (cell.getCachedFormulaResultType() == CellType.STRING ? 1 : (cell.getCachedFormulaResultType() == CellType.BOOLEAN ? 3 : 1));
            default: return 1;
        }
    }
    /**
     * Booleans become 1 or 0. A formula whose cached result is an error or blank matches no inner
     * case and falls through to default, so it returns null and no V is set.
     */
    private static Object getCellValue(Cell cell) {
        switch (cell.getCellType()) {
            case STRING: return cell.getStringCellValue();
            case NUMERIC: return cell.getNumericCellValue();
            case BOOLEAN: return cell.getBooleanCellValue() ? 1 : 0;
            case FORMULA:
                switch (cell.getCachedFormulaResultType()) {
                    case STRING: return cell.getStringCellValue();
                    case NUMERIC: return cell.getNumericCellValue();
                    case BOOLEAN: return cell.getBooleanCellValue() ? 1 : 0;
                }
            default: return null;
        }
    }
    private static StyleData parseStyle(CellStyle cellStyle) {
        StyleData styleData = new StyleData();
        // Only XSSF styles are read; any other CellStyle yields an empty StyleData.
        if (cellStyle instanceof XSSFCellStyle) {
            XSSFCellStyle xssfStyle = (XSSFCellStyle) cellStyle;
            XSSFFont font = xssfStyle.getFont();
            if (font != null) {
                styleData.setFf(font.getFontName());
                styleData.setFs((int) font.getFontHeightInPoints());
                styleData.setIt(font.getItalic() ? 1 : 0);
                styleData.setBl(font.getBold() ? 1 : 0);
                if(font.getUnderline() != Font.U_NONE){
                    // Every underline kind maps to the same BorderData(1), and strike-through
                    // below does the same.
                    styleData.setUl(new BorderData(1));
                }
                if(font.getStrikeout()){
                    styleData.setSt(new BorderData(1));
                }
                if(font.getTypeOffset() == Font.SS_SUPER){
                    // Superscript sets Va to 3 and subscript, below, sets it to 2; a normal
                    // baseline leaves Va unset.
                    styleData.setVa(3);
                }
                if(font.getTypeOffset() == Font.SS_SUB){
                    styleData.setVa(2);
                }
                if(font.getXSSFColor() != null){
                    // Font and fill colors lose their alpha byte through argbToWebColor. A hex
                    // that is not 8 characters long gives a null rgb.
                    XSSFColor xssfColor = font.getXSSFColor();
                    ColorData colorData = new ColorData();
                    colorData.setRgb(argbToWebColor(xssfColor.getARGBHex()));
                    styleData.setCl(colorData);
                }
            }
            if (xssfStyle.getFillForegroundColorColor() != null) {
                XSSFColor bg = xssfStyle.getFillForegroundColorColor();
                ColorData bgColorData = new ColorData();
                bgColorData.setRgb(argbToWebColor(bg.getARGBHex()));
                styleData.setBg(bgColorData);
            }
            // 设置边框
            styleData.setBd(new HashMap<>());
            // All four sides are always stored, even when POI reports no border; in that case the
            // style code is 0.
            styleData.getBd().put("t", parseBorder(xssfStyle.getBorderTopEnum(), xssfStyle.getTopBorderXSSFColor()));
            styleData.getBd().put("b", parseBorder(xssfStyle.getBorderBottomEnum(), xssfStyle.getBottomBorderXSSFColor()));
            styleData.getBd().put("l", parseBorder(xssfStyle.getBorderLeftEnum(), xssfStyle.getLeftBorderXSSFColor()));
            styleData.getBd().put("r", parseBorder(xssfStyle.getBorderRightEnum(), xssfStyle.getRightBorderXSSFColor()));
            // 水平对齐
            if (xssfStyle.getAlignmentEnum() == HorizontalAlignment.LEFT) {
                // Only left, center and right set Ht, as 1, 2 and 3; general, justify and other
                // alignments leave it unset. Vertical alignment follows the same pattern for Vt.
                styleData.setHt(1);
            } else if (xssfStyle.getAlignmentEnum() == HorizontalAlignment.CENTER) {
                styleData.setHt(2);
            } else if (xssfStyle.getAlignmentEnum() == HorizontalAlignment.RIGHT) {
                styleData.setHt(3);
            }
            // 设置垂直对齐方式，
            if(xssfStyle.getVerticalAlignmentEnum() == VerticalAlignment.TOP){
                styleData.setVt(1);
            }else if(xssfStyle.getVerticalAlignmentEnum() == VerticalAlignment.CENTER){
                styleData.setVt(2);
            }else if(xssfStyle.getVerticalAlignmentEnum() == VerticalAlignment.BOTTOM){
                styleData.setVt(3);
            }
            // 自动换行
            if(xssfStyle.getWrapText()){
                // Wrapped text sets Tb to 3; otherwise Tb is left unset.
                styleData.setTb(3);
            }
            // 文本旋转，角度取反
            short rotation  = xssfStyle.getRotation();
            // The angle is negated, so 45 becomes -45. A rotation of 0 stores nothing.
            if (rotation  != 0) {
                TrData trData = new TrData();
                trData.setA(-rotation);
                styleData.setTr(trData);
            }
            // 设置数字格式
            String numberFormat = xssfStyle.getDataFormatString();
            // Any non-blank format string, including "General", becomes the number format pattern.
            if (StringUtils.isNotBlank(numberFormat)) {
                NumberFormatData formatData = new NumberFormatData();
                formatData.setPattern(numberFormat);
                styleData.setN(formatData);
            }
        }
        return styleData;
    }
    /**
     * The style code comes from mapBorderStyle. A color is added only when POI reports a border
     * color.
     */
    private static BorderData parseBorder(BorderStyle style, XSSFColor borderColor) {
        BorderData borderData = new BorderData(mapBorderStyle(style));
        if(borderColor != null){
            ColorData colorData = new ColorData();
            colorData.setRgb(argbToWebColor(borderColor.getARGBHex()));
            borderData.setCl(colorData);
        }
        return borderData;
    }
    private static int mapBorderStyle(BorderStyle style) {
        // NONE, THIN and any unlisted style, such as HAIR or the dash-dot variants, all give 0.
        // MEDIUM gives 1, DASHED 2, DOTTED 3, DOUBLE 4 and THICK 5.
        switch (style) {
            case NONE: return 0;
            case THIN: return 0;
            case MEDIUM: return 1;
            case DASHED: return 2;
            case DOTTED: return 3;
            case THICK: return 5;
            case DOUBLE: return 4;
            default: return 0;
        }
    }
    private static RichTextData parseRichText(RichTextString richText) {
        RichTextData richTextData = new RichTextData();
        // Only the plain text is carried into the body.
        richTextData.setBody(richText.getString());
        return richTextData;
    }

    /**
     * Drops the leading alpha pair from an 8-character ARGB hex, so FF1A2B3C becomes #1A2B3C. Null
     * or any other length returns null.
     */
    public static String argbToWebColor(String hex) {
        if (hex == null || hex.length() != 8) {
            return null;
        }
        String r = hex.substring(2, 4);
        String g = hex.substring(4, 6);
        String b = hex.substring(6, 8);
        return "#" + r + g + b;
    }

}
