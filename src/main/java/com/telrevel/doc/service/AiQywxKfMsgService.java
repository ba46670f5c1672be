package com.telrevel.doc.service;

import com.baomidou.mybatisplus.core.metadata.IPage;
import com.baomidou.mybatisplus.extension.service.IService;
import com.telrevel.doc.ai.chat2.SendCardMsg;
import com.telrevel.doc.openapi.param.PageRequest;
import com.telrevel.doc.data.repository.manage.entity.AiQywxKfMsg;

/**
 * 企业微信AI机器人回调信息接口
 */
public interface AiQywxKfMsgService extends IService<AiQywxKfMsg>  {
	
	/**
	 * 查询分页数据
	 */
	IPage<AiQywxKfMsg> pageKfMsgs(AiQywxKfMsg entity, PageRequest<AiQywxKfMsg> pageRequest);

	/**
	 * 新增或修改记录
	 */
	AiQywxKfMsg saveKfMsg(AiQywxKfMsg entity);

	/**
	 * 删除记录
	 */
	void deleteKfMsg(Long id);

	/**
	 * 发送消息
	 */
	boolean sendKfMsg(SendCardMsg param);
}
