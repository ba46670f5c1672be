package com.telrevel.doc.service;

import com.baomidou.mybatisplus.core.metadata.IPage;
import com.baomidou.mybatisplus.extension.service.IService;
import com.telrevel.doc.openapi.param.PageRequest;
import com.telrevel.doc.data.repository.manage.entity.AiInnerChatMsg;

/**
 * 内部对话消息接口
 */
public interface AiInnerChatMsgService extends IService<AiInnerChatMsg>  {
	
	/**
	 * 查询分页数据
	 */
	IPage<AiInnerChatMsg> pageInnerMsgs(AiInnerChatMsg entity, PageRequest<AiInnerChatMsg> pageRequest);

	/**
	 * 新增或修改记录
	 */
	AiInnerChatMsg saveInnerMsg(AiInnerChatMsg entity);

	/**
	 * 删除记录
	 */
	void deleteInnerMsg(Long id);
}
