/*
 * Holds drawing items for a sheet id in a string-keyed map, beside a separate list of strings.
 */
package com.telrevel.doc.sheet.model;

import java.util.List;
import java.util.Map;

import lombok.Data;

@Data
public class DrawingData {
	private String sheetId;
	/**
	 * Nothing here ties these strings to the map's keys, so the code that fills both must keep
	 * them in step.
	 */
	private List<String> order;
	private Map<String, DrawingItemData> data;
}
