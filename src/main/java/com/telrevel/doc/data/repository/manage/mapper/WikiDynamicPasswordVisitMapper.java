/*
 * Inherits BaseMapper CRUD for WikiDynamicPasswordVisit entities and adds no custom statements of
 * its own.
 */
package com.telrevel.doc.data.repository.manage.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.telrevel.doc.data.repository.manage.entity.WikiDynamicPasswordVisit;

public interface WikiDynamicPasswordVisitMapper extends BaseMapper<WikiDynamicPasswordVisit> {

}
