/*
 * Carries one space's details for page search, built through three static factories that each fill
 * a different subset of fields and leave the rest null.
 */
package com.telrevel.doc.openapi.param;

import com.telrevel.doc.data.repository.manage.entity.WikiSpace;
import lombok.Data;

import java.util.List;

/**
 * 页面搜索的空间信息
 *
 */
@Data
public class PageSearchSpaceInfo {
	private Long spaceId;
	private String spaceName;
	private String spacePageUuid;
	/**
	 * Page ids within the space; only the three-argument factory sets them.
	 */
	private List<Long> pageIds;

	/**
	 * 根据空间id创建空间信息
	 */
	public static PageSearchSpaceInfo of(Long spaceId){
		PageSearchSpaceInfo wikiSearchSpace = new PageSearchSpaceInfo();
		wikiSearchSpace.setSpaceId(spaceId);
		return wikiSearchSpace;
	}

	/**
	 * 从空间实体复制空间的基本信息属性
	 */
	public static PageSearchSpaceInfo of(WikiSpace wikiSpace){
		PageSearchSpaceInfo wikiSearchSpace = new PageSearchSpaceInfo();
		// Only the id and name are copied from the entity, so spacePageUuid and pageIds stay null.
		wikiSearchSpace.setSpaceId(wikiSpace.getId());
		wikiSearchSpace.setSpaceName(wikiSpace.getName());
		return wikiSearchSpace;
	}

	/**
	 * 根据空间id、空间页面uuid和页面id列表创建空间信息
	 */
	public static PageSearchSpaceInfo of(Long spaceId, String spacePageUuid, List<Long> pageIds) {
		PageSearchSpaceInfo wikiSearchSpace = new PageSearchSpaceInfo();
		wikiSearchSpace.setSpaceId(spaceId);
		wikiSearchSpace.setSpacePageUuid(spacePageUuid);
		wikiSearchSpace.setPageIds(pageIds);
		return wikiSearchSpace;
	}
}
