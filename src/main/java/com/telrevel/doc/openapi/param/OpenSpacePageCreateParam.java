/*
 * Request to create or edit a page, split over two objects. toWikiPage builds the page record from
 * id, space, name, parent and editor type. toPageUpdateParam carries the content, preview and
 * release flag.
 */
package com.telrevel.doc.openapi.param;

import com.telrevel.doc.data.repository.manage.entity.WikiPage;
import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * 新建修改文档
 */
@Data
@EqualsAndHashCode(callSuper = true)
public class OpenSpacePageCreateParam extends OpenQueryParam {
	private Long id;
	/**
	 * 空间id
	 */
	private Long spaceId;
	/**
	 * 文档名称
	 */
	private String name;
	/**
	 * 父节点Id
	 */
	private Long parentId;
	/**
	 * 编辑器类型
	 */
	private Integer editorType;
	/**
	 * 更新内容
	 */
	private String content;
	/**
	 * 更新摘要
	 */
	private String preview;
	/**
	 * 是否发布
	 */
	private boolean release;
	
	/**
	 * Content, preview and release are not copied here; they travel only through
	 * toPageUpdateParam.
	 */
	public WikiPage toWikiPage() {
		WikiPage wikiPage = new WikiPage();
		wikiPage.setId(id);
		wikiPage.setSpaceId(spaceId);
		wikiPage.setName(name);
		wikiPage.setParentId(parentId);
		wikiPage.setEditorType(editorType);
		return wikiPage;
	}
	
	public PageUpdateParam toPageUpdateParam() {
		PageUpdateParam pageUpdateParam = new PageUpdateParam();
		pageUpdateParam.setContent(content);
		pageUpdateParam.setPreview(preview);
		// release is a primitive boolean, so a request that omits it arrives as false rather than
		// null.
		pageUpdateParam.setRelease(release);
		return pageUpdateParam;
	}
	
}
