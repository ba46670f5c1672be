package com.telrevel.doc.service;

import com.baomidou.mybatisplus.core.metadata.IPage;
import com.baomidou.mybatisplus.extension.service.IService;
import com.telrevel.doc.data.repository.manage.entity.WikiWebhookLog;
import com.telrevel.doc.openapi.param.PageRequest;

/**
 * Webhook日志 服务类
 */
public interface WikiWebhookLogManager extends IService<WikiWebhookLog> {

    /**
     * 分页查询Webhook日志
     */
    IPage<WikiWebhookLog> pageWebhookLogs(WikiWebhookLog record, PageRequest<WikiWebhookLog> pageRequest);

    /**
     * 添加Webhook日志
     */
    WikiWebhookLog addWebhookLog(WikiWebhookLog record);

    /**
     * 删除Webhook日志
     */
    void deleteWebhookLog(Long id);

    /**
     * 重试Webhook日志
     */
    boolean retryWebhookLog(WikiWebhookLog wikiWebhookLog, Integer needDelay);
}
