/*
 * Inherits MyBatis-Plus BaseMapper CRUD for AiAnswerRecord entities and declares no queries of its
 * own.
 */
package com.telrevel.doc.data.repository.manage.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.telrevel.doc.data.repository.manage.entity.AiAnswerRecord;

public interface AiAnswerRecordMapper extends BaseMapper<AiAnswerRecord> {

}
