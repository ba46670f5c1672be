/*
 * Inherits BaseMapper CRUD for UserDepartment entities and adds no custom statements.
 */
package com.telrevel.doc.data.repository.manage.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.telrevel.doc.data.repository.manage.entity.UserDepartment;

public interface UserDepartmentMapper extends BaseMapper<UserDepartment> {

}
