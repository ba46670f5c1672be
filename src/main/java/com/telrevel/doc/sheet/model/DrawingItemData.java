/*
 * Describes one drawing: an id, a type code, an image source and its source kind, plus two
 * free-form transform maps.
 */
package com.telrevel.doc.sheet.model;

import java.util.Map;

import lombok.Data;

@Data
public class DrawingItemData {
	private String drawingId;
	/**
	 * A primitive int, so an unset type reads as 0.
	 */
	private int drawingType;
	private String imageSourceType;
	private String source;
	private Map<String, Object> sheetTransform;
	private Map<String, Object> transform;
}
