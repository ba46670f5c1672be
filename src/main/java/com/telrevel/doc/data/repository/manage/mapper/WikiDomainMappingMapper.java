/*
 * Inherits BaseMapper CRUD for WikiDomainMapping entities and adds no custom statements.
 */
package com.telrevel.doc.data.repository.manage.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.telrevel.doc.data.repository.manage.entity.WikiDomainMapping;

public interface WikiDomainMappingMapper extends BaseMapper<WikiDomainMapping> {

}
