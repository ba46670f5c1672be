/*
 * Bundles a wiki page entity with its content, counts, tags, environments and permission flags for
 * one response; Lombok @Data generates accessors.
 */
package com.telrevel.doc.api.vo;

import com.telrevel.doc.data.repository.manage.entity.WikiPage;
import com.telrevel.doc.data.repository.manage.entity.WikiTags;
import lombok.Data;

import java.util.List;

/**
 * 百科页面内容
 *
 */
@Data
public class WikiPageContentVo {
	private WikiPage wikiPage;
	private String content;
	private Long quotePageId;
	private Long quoteSpaceId;
	/**
	 * Integer counts are null, not zero, until set; the boolean flags below default to false.
	 */
	private Integer wordCount;
	private Integer wordCharsCount;
	private Integer selfZan;
	// 是否已收藏
	private Integer favorite;
	// 是否有权限编辑
	private boolean canEdit;
	// 是否有权限删除
	private boolean canDelete;
	// 是否未发布状态
	private boolean waitRelease;
	private List<WikiTags> pageTags;
	private List<ApiEnvironmentVo> envList;
	private String globalVariables;
}
