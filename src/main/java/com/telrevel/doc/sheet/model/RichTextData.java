/*
 * Lombok data bean that wraps a single body string and has no logic.
 */
package com.telrevel.doc.sheet.model;

import lombok.Data;

@Data
public class RichTextData {
	private String body;
}
