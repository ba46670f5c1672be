/*
 * Describes a page cited by an answer together with its matched segments, and can be serialised.
 * The constructor fills the page fields from a WikiPage and stores docList as given.
 */
package com.telrevel.doc.ai.chat2;

import com.telrevel.doc.data.repository.manage.entity.WikiPage;
import com.telrevel.doc.data.repository.manage.vo.DocPageVo;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.io.Serializable;
import java.util.List;

/**
 * 回答引用的文档页，以及命中的分段
 */
@Data
@NoArgsConstructor
public class AiSourcePage implements Serializable {

	private static final long serialVersionUID = 1L;

	private Long id;
	private String uuid;
	private String name;
	private Long spaceId;
	private String spaceUuid;
	private Integer editorType;
	private String fileExtension;
	private List<DocPageVo> docList;

	/**
	 * Reads id, uuid, name, spaceId, editorType and fileExtension from the page, which must not be
	 * null. docList is kept as the same list object, not a copy.
	 */
	public AiSourcePage(WikiPage page, List<DocPageVo> docList) {
		this.id = page.getId();
		this.uuid = page.getUuid();
		this.name = page.getName();
		this.spaceId = page.getSpaceId();
		this.editorType = page.getEditorType();
		this.fileExtension = page.getFileExtension();
		this.docList = docList;
	}
}
