/*
 * Inherits BaseMapper CRUD for AiAppFunction entities and adds no custom statements.
 */
package com.telrevel.doc.data.repository.manage.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.telrevel.doc.data.repository.manage.entity.AiAppFunction;

public interface AiAppFunctionMapper extends BaseMapper<AiAppFunction> {

}
