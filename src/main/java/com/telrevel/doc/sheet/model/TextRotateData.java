/*
 * Lombok data bean with two int fields, which default to zero when unset.
 */
package com.telrevel.doc.sheet.model;

import lombok.Data;

@Data
public class TextRotateData {
	private int a;
	private int v;
}
