/*
 * Lombok data holder wrapping one nullable string, used by BorderData and BorderSide.
 */
package com.telrevel.doc.sheet.model;

import lombok.Data;

@Data
public class ColorData {
	private String rgb;
}
