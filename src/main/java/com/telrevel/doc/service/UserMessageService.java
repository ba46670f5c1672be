package com.telrevel.doc.service;

import com.baomidou.mybatisplus.extension.service.IService;
import com.telrevel.doc.commerce.WikiNotifyType;
import com.telrevel.doc.data.repository.manage.entity.UserMessage;
import com.telrevel.doc.data.repository.manage.entity.WikiPage;

/**
 * 用户消息接口
 */
public interface UserMessageService extends IService<UserMessage> {

    /**
     * 查询需要通知的用户
     */
    void notifyWikiPageUsers(WikiPage wikiPage, WikiNotifyType configKey);

    /**
     * 发送用户消息
     */
    void sendUserMessage(UserMessage newMsg);
}
