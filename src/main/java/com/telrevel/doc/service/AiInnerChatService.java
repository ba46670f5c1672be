package com.telrevel.doc.service;

import com.baomidou.mybatisplus.core.metadata.IPage;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;
import com.baomidou.mybatisplus.extension.service.IService;
import com.telrevel.doc.ai.chat2.AiChatsStreamParam;
import com.telrevel.doc.ai.chat2.ChatCompleteData;
import com.telrevel.doc.ai.chat2.ChatHistory;
import com.telrevel.doc.openapi.param.AiAppStatisticsTrendParam;
import com.telrevel.doc.openapi.param.AiInnerChatListParam;
import com.telrevel.doc.openapi.param.AiInnerChatParam;
import com.telrevel.doc.openapi.param.PageRequest;
import com.telrevel.doc.vo.AiAppStatisticTrendVo;
import com.telrevel.doc.vo.AiAppStatisticVo;
import com.telrevel.doc.data.repository.manage.entity.AiInnerChat;
import com.telrevel.doc.data.repository.manage.entity.AiInnerChatMsg;
import com.telrevel.doc.data.repository.manage.vo.AiInnerChatMsgVo;

import java.util.List;
import java.util.Map;

/**
 * 内部对话记录接口
 */
public interface AiInnerChatService extends IService<AiInnerChat>  {
	
	/**
	 * 查询分页数据
	 */
	IPage<AiInnerChat> pageInnerChats(AiInnerChat entity, PageRequest<AiInnerChat> pageRequest);

	/**
	 * 新增或修改记录
	 */
	AiInnerChat saveInnerChat(AiInnerChat entity);

	/**
	 * 删除记录
	 */
	void deleteInnerChat(Long id);

	/**
	 * 加载对话配置
	 */
    AiAppStatisticVo loadInnerChatConfig();

	/**
	 * 查询统计
	 */
	List<AiAppStatisticTrendVo> listInnerChatItems(AiAppStatisticsTrendParam param);

	/**
	 * 分页查询用户对话
	 */
	Page<AiInnerChat> pageChatsByScope(AiInnerChatListParam param, PageRequest<AiInnerChat> pageRequest);

    /**
     * 分页查询用户消息
     */
    Page<AiInnerChatMsgVo> pageChatMsgVos(AiInnerChatListParam param, PageRequest<AiInnerChatMsg> pageRequest);

    /**
     * 查询对话消息
     */
    List<AiInnerChatMsg> listChatMsgs(Long chatId);

    /**
     * 根据对话Code查询对话
     */
    AiInnerChat findInnerChatByCode(String chatCode);

	/**
	 * 导出应用调用密钥
	 */
	String exportChatKey(AiInnerChatParam param);

	/**
	 * 查询应用会话列表
	 */
	List<AiInnerChat> listInnerChats(AiInnerChatParam param);

	/**
	 * 查询会话消息列表
	 */
	List<AiInnerChatMsg> listInnerChatMsgs(AiInnerChatParam param);

    /**
     * 清理对话
     */
    void clearInnerChats(AiInnerChatParam param);

	/**
	 * 新增提问消息
	 */
    AiInnerChatMsg appendInnerMsg(AiChatsStreamParam param);

	/**
	 * 应用对话反馈
	 */
	void applyChatFeedback(Long chatId, Long msgId, ChatCompleteData data);

	/**
	 * 修改会话数据
	 */
	void renameInnerChat(Long chatId, Long userId, String chatName);

	/**
	 * 统计相关数据
	 */
    Map<String, List<ChatHistory>> countChatStats(Long days, Long userId, Integer type);

	/**
	 * 归档历史消息
	 */
    void archiveInnerChats(AiInnerChatParam param);
	
}
