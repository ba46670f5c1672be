/*
 * Exposes BaseMapper CRUD for AiAppStatistic and one method that feeds a chat into the statistics.
 */
package com.telrevel.doc.data.repository.manage.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.telrevel.doc.data.repository.manage.entity.AiAppChat;
import com.telrevel.doc.data.repository.manage.entity.AiAppStatistic;

import org.apache.ibatis.annotations.Param;

public interface AiAppStatisticMapper extends BaseMapper<AiAppStatistic> {

	/**
	 * Binds the AiAppChat as chat and the Integer as dt for the mapped statement.
	 */
	void addChatCount(@Param("chat") AiAppChat aiAppChat, @Param("dt") Integer dt);
}
