/*
 * Inherits BaseMapper CRUD for AiPage entities and adds no custom statements.
 */
package com.telrevel.doc.data.repository.manage.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.telrevel.doc.data.repository.manage.entity.AiPage;

public interface AiPageMapper extends BaseMapper<AiPage> {

}
