package com.telrevel.doc.sheet.model;

import lombok.Data;

import java.util.List;
import java.util.Map;

/**
 * 工作簿数据类
 * 
 * 对应前端表格格式的顶层数据结构
 * JSON 示例：
 * {
 *   "locale": "zhCN",
 *   "name": "工作簿名称",
 *   "appVersion": "1.0.0",
 *   "styles": {...},
 *   "sheetOrder": ["sheet-1", "sheet-2"],
 *   "sheets": {...},
 *   "resources": [...]
 * }
 */
@Data
public class WorkbookData {
    
    /**
     * 工作簿 ID
     */
    private String id;
    
    /**
     * 工作簿名称
     */
    private String name;
    
    /**
     * 应用版本
     */
    private String appVersion;
    
    /**
     * 语言环境（如 zhCN）
     */
    private String locale;
    
    /**
     * 样式表（key: 样式ID, value: 样式对象）
     */
    private Map<String, StyleData> styles;
    
    /**
     * 工作表顺序（按顺序排列的工作表ID列表）
     */
    private List<String> sheetOrder;
    
    /**
     * 工作表映射（key: 工作表ID, value: 工作表数据）
     */
    private Map<String, WorksheetData> sheets;
    
    /**
     * 资源列表
     */
    private List<ResourceData> resources;
}
