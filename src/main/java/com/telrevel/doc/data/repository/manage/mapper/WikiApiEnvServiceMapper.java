/*
 * Inherits BaseMapper CRUD for WikiApiEnvService entities and adds no custom statements.
 */
package com.telrevel.doc.data.repository.manage.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.telrevel.doc.data.repository.manage.entity.WikiApiEnvService;

public interface WikiApiEnvServiceMapper extends BaseMapper<WikiApiEnvService> {

}
