/*
 * Lombok data bean holding one number format pattern string.
 */
package com.telrevel.doc.sheet.model;

import lombok.Data;

@Data
public class NumberFormatData {
	private String pattern;
}
