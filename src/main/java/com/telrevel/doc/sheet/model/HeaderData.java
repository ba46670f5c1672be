/*
 * Holds width, hidden and height values for a header.
 */
package com.telrevel.doc.sheet.model;

import lombok.Data;

@Data
public class HeaderData {
	/**
	 * Width and height are primitives that read 0 when unset, while hidden stays null.
	 */
	private int width;
	private Integer hidden;
	private int height;
}
