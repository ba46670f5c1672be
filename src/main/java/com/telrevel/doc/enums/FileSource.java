package com.telrevel.doc.enums;

/**
 * Where a page file came from; the value is stored in WikiPageFile.fileSource.
 */
public enum FileSource {
	// 1:粘贴或导入时内嵌的图片等 2:用户上传的附件 3:文件类型文档的原始文件
	PASTE_FILES(1, "粘贴或导入时内嵌的图片等"),
	UPLOAD_FILES(2, "用户上传的附件"),
	ORIGINAL_FILES(3, "文件类型文档的原始文件"),
	;

	private Integer source;
	private String desc;

	FileSource(Integer source, String desc) {
		this.source = source;
		this.desc = desc;
	}

	public Integer getSource() {
		return source;
	}

	public String getDesc() {
		return desc;
	}
}
