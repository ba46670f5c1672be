package com.telrevel.doc.service;

import com.baomidou.mybatisplus.extension.service.IService;
import com.telrevel.doc.data.repository.manage.entity.WikiWebhookConfig;
import com.telrevel.doc.x.result.Result;

import java.util.List;

/**
 * Webhook配置 服务类
 */
public interface WikiWebhookConfigManager extends IService<WikiWebhookConfig> {

    /**
     * 查询Webhook配置
     */
    Result<List<WikiWebhookConfig>> listWebhookConfigs(WikiWebhookConfig record);

    /**
     * 使用Webhook配置
     */
    Result<Object> testWebhookConfig(WikiWebhookConfig wikiWebhookConfig);

    /**
     * 删除Webhook配置
     */
    void deleteWebhookConfig(Long id);
}
