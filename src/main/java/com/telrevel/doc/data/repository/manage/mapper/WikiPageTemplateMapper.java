/*
 * Inherits BaseMapper CRUD for WikiPageTemplate entities and adds no custom statements.
 */
package com.telrevel.doc.data.repository.manage.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.telrevel.doc.data.repository.manage.entity.WikiPageTemplate;

public interface WikiPageTemplateMapper extends BaseMapper<WikiPageTemplate> {

}
