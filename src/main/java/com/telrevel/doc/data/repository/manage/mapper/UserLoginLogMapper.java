/*
 * Inherits BaseMapper CRUD for UserLoginLog entities and adds no custom statements.
 */
package com.telrevel.doc.data.repository.manage.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.telrevel.doc.data.repository.manage.entity.UserLoginLog;

public interface UserLoginLogMapper extends BaseMapper<UserLoginLog> {

}
