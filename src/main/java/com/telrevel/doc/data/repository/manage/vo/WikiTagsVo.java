/*
 * Tag tree node: parentId links upward, children holds nested tags; Lombok @Data generates
 * accessors.
 */
package com.telrevel.doc.data.repository.manage.vo;

import lombok.Data;

import java.util.List;

@Data
public class WikiTagsVo {
	private Long id;
	private Long parentId;
	private Integer tagType;
	private String tagName;
	private String tagColor;
	private String tagIcon;
	private Long spaceId;
	private Integer seqNo;
	private List<WikiTagsVo> children;
}
