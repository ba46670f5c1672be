/*
 * Lombok data bean that pairs a name string with a data string.
 */
package com.telrevel.doc.sheet.model;

import lombok.Data;

@Data
public class ResourceData {
	private String name;
	private String data;
}
