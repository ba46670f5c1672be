/*
 * Exposes BaseMapper CRUD for AiInnerStatistic and one method that feeds an inner chat into the
 * statistics.
 */
package com.telrevel.doc.data.repository.manage.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.telrevel.doc.data.repository.manage.entity.AiInnerChat;
import com.telrevel.doc.data.repository.manage.entity.AiInnerStatistic;

import org.apache.ibatis.annotations.Param;

public interface AiInnerStatisticMapper extends BaseMapper<AiInnerStatistic> {

	/**
	 * Binds the AiInnerChat as chat and the Integer as dt for the mapped statement.
	 */
	void addChatCount(@Param("chat") AiInnerChat aiInnerChat, @Param("dt") Integer dt);
}
