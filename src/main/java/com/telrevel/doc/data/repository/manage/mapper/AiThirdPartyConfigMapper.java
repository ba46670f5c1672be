/*
 * Inherits BaseMapper CRUD for AiThirdPartyConfig entities and adds no custom statements.
 */
package com.telrevel.doc.data.repository.manage.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.telrevel.doc.data.repository.manage.entity.AiThirdPartyConfig;

public interface AiThirdPartyConfigMapper extends BaseMapper<AiThirdPartyConfig> {

}
