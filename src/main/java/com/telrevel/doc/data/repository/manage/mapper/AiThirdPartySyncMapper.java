/*
 * Inherits BaseMapper CRUD for AiThirdPartySync entities and adds no custom statements.
 */
package com.telrevel.doc.data.repository.manage.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.telrevel.doc.data.repository.manage.entity.AiThirdPartySync;

public interface AiThirdPartySyncMapper extends BaseMapper<AiThirdPartySync> {

}
