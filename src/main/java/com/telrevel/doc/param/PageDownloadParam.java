/*
 * Carries a page download request with the page id, the content, the download type and the editor
 * type; all fields start null and are filled through setters.
 */
package com.telrevel.doc.param;

import lombok.EqualsAndHashCode;
import lombok.ToString;

@EqualsAndHashCode
@ToString
public class PageDownloadParam {
	private Long pageId;
	/**
	 * Held as given, with no length or format check here.
	 */
	private String content;
	private String downloadType;
	private Integer editorType;
	
	public Long getPageId() {
		return pageId;
	}
	
	public String getContent() {
		return content;
	}
	
	public String getDownloadType() {
		return downloadType;
	}
	
	public Integer getEditorType() {
		return editorType;
	}
	
	public void setPageId(Long pageId) {
		this.pageId = pageId;
	}
	
	public void setContent(String content) {
		this.content = content;
	}
	
	public void setDownloadType(String downloadType) {
		this.downloadType = downloadType;
	}
	
	public void setEditorType(Integer editorType) {
		this.editorType = editorType;
	}
}
