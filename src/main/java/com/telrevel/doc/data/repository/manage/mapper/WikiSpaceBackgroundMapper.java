/*
 * Inherits BaseMapper CRUD for WikiSpaceBackground entities and adds no custom statements of its
 * own.
 */
package com.telrevel.doc.data.repository.manage.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.telrevel.doc.data.repository.manage.entity.WikiSpaceBackground;

public interface WikiSpaceBackgroundMapper extends BaseMapper<WikiSpaceBackground> {

}
