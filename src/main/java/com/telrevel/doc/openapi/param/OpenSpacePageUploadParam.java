/*
 * Upload options received through the open API, converted by toPageUploadParam into the internal
 * PageUploadParam.
 */
package com.telrevel.doc.openapi.param;

import lombok.Data;
import lombok.EqualsAndHashCode;

@Data
@EqualsAndHashCode(callSuper = true)
public class OpenSpacePageUploadParam extends BaseOpenParam {
	/**
	 * 空间ID
	 */
	private Long spaceId;
	/**
	 * 上传页面的名称
	 */
    private String name;
	/**
	 * 上级目录ID，不填默认是空间下的目录
	 */
	private Long parentId;
	/**
	 * 编辑器类型
	 */
	private Integer editorType;
    /**
     * 自动解压类型
     */
    private String autoUnzip;
	/**
	 * 重复文件处理方式
	 */
	private Integer repeatAction;

	public PageUploadParam toPageUploadParam() {
		PageUploadParam pageUploadParam = new PageUploadParam();
		// The name differs here: autoUnzip is stored as unzipType.
		pageUploadParam.setUnzipType(this.autoUnzip);
		pageUploadParam.setEditorType(this.editorType);
		pageUploadParam.setRepeatAction(this.repeatAction);
		pageUploadParam.setName(this.name);
		pageUploadParam.setSpaceId(this.spaceId);
		// A null parentId is copied as null, and no default is filled in here.
		pageUploadParam.setParentId(this.parentId);
		return pageUploadParam;
	}
}
