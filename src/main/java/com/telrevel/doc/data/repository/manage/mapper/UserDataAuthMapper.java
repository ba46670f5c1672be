/*
 * Inherits BaseMapper CRUD for UserDataAuth entities and adds no custom statements.
 */
package com.telrevel.doc.data.repository.manage.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.telrevel.doc.data.repository.manage.entity.UserDataAuth;

public interface UserDataAuthMapper extends BaseMapper<UserDataAuth> {

}
