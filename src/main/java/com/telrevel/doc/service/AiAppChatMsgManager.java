package com.telrevel.doc.service;

import com.baomidou.mybatisplus.core.metadata.IPage;
import com.baomidou.mybatisplus.extension.service.IService;
import com.telrevel.doc.data.repository.manage.entity.AiAppChatMsg;
import com.telrevel.doc.openapi.param.PageRequest;

/**
 * AI应用对话记录内容表 服务类
 */
public interface AiAppChatMsgManager extends IService<AiAppChatMsg> {

    /**
     * 分页查询AI应用对话记录内容
     */
    IPage<AiAppChatMsg> pageChatMsgs(AiAppChatMsg record, PageRequest<AiAppChatMsg> pageRequest);

    /**
     * 新增AI应用对话记录内容
     */
    AiAppChatMsg addChatMsg(AiAppChatMsg record);

    /**
     * 删除AI应用对话记录内容
     */
    void deleteChatMsg(Long id);
}
