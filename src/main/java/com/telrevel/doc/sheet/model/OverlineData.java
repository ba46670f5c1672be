/*
 * Lombok data bean with three int fields and one ColorData field.
 */
package com.telrevel.doc.sheet.model;

import lombok.Data;

@Data
public class OverlineData {
	private int s;
	private int c;
	private ColorData cl;
	private int t;
}
