/*
 * Lombok bean collecting cell style values, with nested beans for color, border, padding, rotation
 * and number format. Boxed Integer fields let null mean a value was never set.
 */
package com.telrevel.doc.sheet.model;

import lombok.Data;

import java.util.Map;

@Data
public class StyleData {
	private String ff;
	private Integer fs;
	private Integer it;
	private Integer bl;
	private BorderData ul;
	private BorderData st;
	private OverlineData ol;
	private ColorData bg;
	/**
	 * Maps string keys to a BorderData each.
	 */
	private Map<String, BorderData> bd;
	private ColorData cl;
	private Integer va;
	private TrData tr;
	private Integer ht;
	private Integer vt;
	private Integer tb;
	private PaddingData pd;
	private NumberFormatData n;
}
