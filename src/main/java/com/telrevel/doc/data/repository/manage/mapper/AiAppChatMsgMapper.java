/*
 * Pairs a paged query over app chat messages with a matching count, both taking the same filter
 * and page objects.
 */
package com.telrevel.doc.data.repository.manage.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.telrevel.doc.data.repository.manage.entity.AiAppChatMsg;
import com.telrevel.doc.data.repository.manage.vo.AiAppChatMsgVo;
import com.telrevel.doc.openapi.param.AiAppChatListParam;
import com.telrevel.doc.openapi.param.PageRequest;

import java.util.List;

import org.apache.ibatis.annotations.Param;

public interface AiAppChatMsgMapper extends BaseMapper<AiAppChatMsg> {
	/**
	 * Returns one page of messages as AiAppChatMsgVo; the SQL refers to the arguments as param and
	 * page.
	 */
	List<AiAppChatMsgVo> chatMsgPage(@Param("param") AiAppChatListParam aiAppChatListParam, @Param("page") PageRequest<AiAppChatMsg> pageRequest);
	/**
	 * Counts rows for the same filter, so callers can report a total beside chatMsgPage.
	 */
	Long chatMsgPageCount(@Param("param") AiAppChatListParam aiAppChatListParam, @Param("page") PageRequest<AiAppChatMsg> pageRequest);
}
