package com.telrevel.doc.api.vo;

import lombok.Data;

import java.io.Serializable;

/**
 * Holds the content of a page parsed from an uploaded file and its plain text preview.
 */
@Data
public class ContentPreview implements Serializable {
	private String content;
	private String preview;

	public static ContentPreview of(String content, String preview) {
		ContentPreview contentPreview = new ContentPreview();
		contentPreview.setContent(content);
		contentPreview.setPreview(preview);
		return contentPreview;
	}
}
