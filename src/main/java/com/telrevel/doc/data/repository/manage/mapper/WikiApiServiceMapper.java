/*
 * Inherits BaseMapper CRUD for WikiApiService entities and adds no custom statements.
 */
package com.telrevel.doc.data.repository.manage.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.telrevel.doc.data.repository.manage.entity.WikiApiService;

public interface WikiApiServiceMapper extends BaseMapper<WikiApiService> {

}
