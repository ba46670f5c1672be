/*
 * Carries the content and preview text produced for an uploaded file; both default to empty
 * strings, but of() stores whatever it is given, including null.
 */
package com.telrevel.doc.api.vo;

import java.io.Serializable;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

@Data
@ToString
@EqualsAndHashCode
public class FileUploadAnalyzeVo implements Serializable {
	private String content = "";
	private String preview = "";
	
	public static FileUploadAnalyzeVo of(String content, String preview) {
		FileUploadAnalyzeVo result = new FileUploadAnalyzeVo();
		result.setContent(content);
		result.setPreview(preview);
		return result;
	}
}
