/*
 * Inherits BaseMapper CRUD for AiQywxKfMsg entities and adds no custom statements.
 */
package com.telrevel.doc.data.repository.manage.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.telrevel.doc.data.repository.manage.entity.AiQywxKfMsg;

public interface AiQywxKfMsgMapper extends BaseMapper<AiQywxKfMsg> {

}
