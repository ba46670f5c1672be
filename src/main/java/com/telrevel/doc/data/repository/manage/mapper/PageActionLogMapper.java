/*
 * Inherits BaseMapper CRUD for PageActionLog entities and adds no custom statements.
 */
package com.telrevel.doc.data.repository.manage.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.telrevel.doc.data.repository.manage.entity.PageActionLog;

public interface PageActionLogMapper extends BaseMapper<PageActionLog> {

}
