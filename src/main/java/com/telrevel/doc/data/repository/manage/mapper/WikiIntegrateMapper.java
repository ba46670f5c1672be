/*
 * Inherits BaseMapper CRUD for WikiIntegrate entities and adds no custom statements.
 */
package com.telrevel.doc.data.repository.manage.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.telrevel.doc.data.repository.manage.entity.WikiIntegrate;

public interface WikiIntegrateMapper extends BaseMapper<WikiIntegrate> {
}
