/*
 * Inherits BaseMapper CRUD for WikiApiEnvironment entities and adds no custom statements.
 */
package com.telrevel.doc.data.repository.manage.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.telrevel.doc.data.repository.manage.entity.WikiApiEnvironment;

public interface WikiApiEnvironmentMapper extends BaseMapper<WikiApiEnvironment> {

}
