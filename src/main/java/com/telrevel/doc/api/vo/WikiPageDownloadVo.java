/*
 * Serializable value object carrying a wiki page's id, name, editor type and content for download,
 * with Lombok-generated accessors, equals and hashCode.
 */
package com.telrevel.doc.api.vo;

import lombok.Data;

import java.io.Serializable;

@Data
public class WikiPageDownloadVo implements Serializable {
    private static final long serialVersionUID = 1L;
    private Long id;
    /**
     * 名称
     */
    private String name;
    /**
     * 编辑器类型
     */
    private Integer editorType;
    /**
     * 内容
     */
    private String content;

}
