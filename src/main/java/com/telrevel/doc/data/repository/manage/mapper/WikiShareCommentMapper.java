/*
 * Inherits BaseMapper CRUD for WikiShareComment entities and adds no custom statements.
 */
package com.telrevel.doc.data.repository.manage.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.telrevel.doc.data.repository.manage.entity.WikiShareComment;

public interface WikiShareCommentMapper extends BaseMapper<WikiShareComment> {

}
