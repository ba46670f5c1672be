/*
 * Groups tag lists by source, platform, space and user, for one response.
 */
package com.telrevel.doc.data.repository.manage.vo;

import lombok.Data;

import java.util.List;

@Data
public class WikiTagsSearchVo {
	private List<WikiTagsVo> platformTags;
	private List<WikiTagsVo> spaceTags;
	private List<WikiTagsVo> userTags;
}
