/*
 * Inherits BaseMapper CRUD for WikiDynamicPassword entities and adds no custom statements of its
 * own.
 */
package com.telrevel.doc.data.repository.manage.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.telrevel.doc.data.repository.manage.entity.WikiDynamicPassword;

public interface WikiDynamicPasswordMapper extends BaseMapper<WikiDynamicPassword> {

}
