/*
 * Lombok data holder for a single nullable string, with generated accessors, equality and
 * toString.
 */
package com.telrevel.doc.sheet.model;

import lombok.Data;

@Data
public class BgData {
	private String rgb;
}
