/*
 * Lombok data holder that groups four BorderSide values with a nullable Integer and a ColorData.
 */
package com.telrevel.doc.sheet.model;

import lombok.Data;

@Data
public class BorderData {
	private BorderSide t;
	private BorderSide b;
	private BorderSide l;
	private BorderSide r;
	private Integer s;
	private ColorData cl;

	/**
	 * Declaring the Integer constructor removes the implicit default one, so this keeps
	 * no-argument creation available.
	 */
	public BorderData() {}

	public BorderData(Integer s) {
		this.s = s;
	}
}
