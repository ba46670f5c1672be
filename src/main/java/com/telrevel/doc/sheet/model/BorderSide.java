/*
 * Lombok data holder for one border side, pairing an int with a ColorData.
 */
package com.telrevel.doc.sheet.model;

import lombok.Data;

@Data
public class BorderSide {
	/**
	 * A primitive int, so it reads 0 when unset and is never null.
	 */
	private int s;
	private ColorData cl;
}
