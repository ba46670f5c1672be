/*
 * Adds to BaseMapper CRUD for WikiPageContent one query returning SpaceNewsVo rows.
 */
package com.telrevel.doc.data.repository.manage.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.telrevel.doc.data.repository.manage.entity.WikiPageContent;
import com.telrevel.doc.data.repository.manage.param.SearchPageParam;
import com.telrevel.doc.data.repository.manage.vo.SpaceNewsVo;

import java.util.List;

public interface WikiPageContentMapper extends BaseMapper<WikiPageContent> {
	List<SpaceNewsVo> getNewsList(SearchPageParam param);
}
