/*
 * Holds one text chunk and its String.hashCode, computed once by the constructor.
 */
package com.telrevel.doc.chat;

import lombok.Data;

/**
 * SplitDocumentVo
 */
@Data
public class SplitDocumentVo {

	public SplitDocumentVo(String content) {
		this.content = content;
		// A null content throws here.
		this.hash = content.hashCode();
	}

	private String content;
	private Integer hash;
}
