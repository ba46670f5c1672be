/*
 * Inherits BaseMapper CRUD for WikiCustomComponent entities and adds no custom statements of its
 * own.
 */
package com.telrevel.doc.data.repository.manage.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.telrevel.doc.data.repository.manage.entity.WikiCustomComponent;

public interface WikiCustomComponentMapper extends BaseMapper<WikiCustomComponent> {

}
