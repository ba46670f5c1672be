/*
 * Lombok-generated accessors hold the upload name, space and parent ids, and unzip, editor and
 * repeat options.
 */
package com.telrevel.doc.openapi.param;

import lombok.Data;

@Data
public class PageUploadParam {
	private String unzipType;
	private Integer editorType;
	private Integer repeatAction;
	private String name;
	private Long spaceId;
	private Long parentId;
}
