/*
 * Gives BaseMapper CRUD for AiInnerChat, plus one annotated update that bumps a chat's usage
 * counters.
 */
package com.telrevel.doc.data.repository.manage.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.telrevel.doc.data.repository.manage.entity.AiInnerChat;

import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Update;

public interface AiInnerChatMapper extends BaseMapper<AiInnerChat> {
	/**
	 * Adds to the counts inside the database, so concurrent calls accumulate rather than
	 * overwrite; an unknown id updates no row.
	 */
	@Update("update ai_inner_chat set chat_num=chat_num+1, usage_tokens=usage_tokens+#{usageTokens}, modified=now() where id=#{id}")
	void addChatCount(@Param("id") Long id, @Param("usageTokens") Integer usageTokens);
}
