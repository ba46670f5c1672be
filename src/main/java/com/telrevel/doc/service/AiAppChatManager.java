package com.telrevel.doc.service;

import com.baomidou.mybatisplus.core.metadata.IPage;
import com.baomidou.mybatisplus.extension.service.IService;
import com.telrevel.doc.ai.chat2.AiChatsStreamParam;
import com.telrevel.doc.ai.chat2.ChatCompleteData;
import com.telrevel.doc.ai.chat2.ChatHistory;
import com.telrevel.doc.data.repository.manage.entity.AiAppChat;
import com.telrevel.doc.data.repository.manage.entity.AiAppChatMsg;
import com.telrevel.doc.openapi.param.PageRequest;

import java.util.List;
import java.util.Map;

/**
 * AI应用对话记录表 服务类
 */
public interface AiAppChatManager extends IService<AiAppChat> {

    /**
     * 分页查询AI应用对话记录
     */
    IPage<AiAppChat> pageAppChats(AiAppChat record, PageRequest<AiAppChat> pageRequest);

    /**
     * 新增AI应用对话记录
     */
    AiAppChat addAppChat(AiAppChat record);

    /**
     * 删除AI应用对话记录
     */
    void deleteAppChat(Long id);

    /**
     * 根据chatCode查询应用对话详情
     */
    AiAppChat findAppChatByCode(String chatCode);

    /**
     * 新增AI对话消息内容
     */
    AiAppChatMsg createChatMsg(AiChatsStreamParam aiChatsStreamParam);

    /**
     * 追加AI应用对话内容
     * @param chatId 对话ID
     * @param userId 用户ID
     * @param chatCompleteData 对话内容
     */
    void appendChatContent(Long chatId, Long userId, ChatCompleteData chatCompleteData);

    /**
     * 重命名AI问答对话名称
     */
    void renameAppChat(Long chatId, Long userId, String chatName);

    /**
     * 根据chatId、userId、num参数查询应用对话详情
     */
    Map<String, List<ChatHistory>> mapChatMessages(Long chatId, Long userId, Integer limit);
}
