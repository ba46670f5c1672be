/*
 * Pairs a paged query over inner chat messages with a matching count, both taking the same filter
 * and page objects.
 */
package com.telrevel.doc.data.repository.manage.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.telrevel.doc.data.repository.manage.entity.AiInnerChatMsg;
import com.telrevel.doc.data.repository.manage.vo.AiInnerChatMsgVo;
import com.telrevel.doc.openapi.param.AiInnerChatListParam;
import com.telrevel.doc.openapi.param.PageRequest;

import java.util.List;

import org.apache.ibatis.annotations.Param;

public interface AiInnerChatMsgMapper extends BaseMapper<AiInnerChatMsg> {
	/**
	 * Returns one page of messages as AiInnerChatMsgVo; the SQL refers to the arguments as param
	 * and page.
	 */
	List<AiInnerChatMsgVo> chatMsgPage(@Param("param") AiInnerChatListParam aiInnerChatListParam, @Param("page") PageRequest<AiInnerChatMsg> pageRequest);
	/**
	 * Counts rows for the same filter, so callers can report a total beside chatMsgPage, which
	 * receives identical arguments.
	 */
	Long chatMsgPageCount(@Param("param") AiInnerChatListParam aiInnerChatListParam, @Param("page") PageRequest<AiInnerChatMsg> pageRequest);
}
