/*
 * Inherits BaseMapper CRUD for AiApplication entities and adds no custom statements.
 */
package com.telrevel.doc.data.repository.manage.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.telrevel.doc.data.repository.manage.entity.AiApplication;

public interface AiApplicationMapper extends BaseMapper<AiApplication> {

}
