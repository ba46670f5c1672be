/*
 * Inherits BaseMapper CRUD for WikiPageTags entities and adds no custom statements.
 */
package com.telrevel.doc.data.repository.manage.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.telrevel.doc.data.repository.manage.entity.WikiPageTags;

public interface WikiPageTagsMapper extends BaseMapper<WikiPageTags> {
}
