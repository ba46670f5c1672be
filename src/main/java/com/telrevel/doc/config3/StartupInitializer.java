/*
 * Runs one-time setup after the Spring application is ready, in a fixed order: the AI providers,
 * the embedding service registry, the Milvus vector client, then the DingTalk client.
 */
package com.telrevel.doc.config3;

import com.telrevel.doc.ai.AiProviderRegistry;
import com.telrevel.doc.ai.embedding.EmbeddingServiceRegistry;
import com.telrevel.doc.chat.bot.DingTalkClientManager;
import com.telrevel.doc.vector.DocPageVectorStore;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.context.event.ApplicationReadyEvent;
import org.springframework.context.event.EventListener;
import org.springframework.stereotype.Component;

@Component
public class StartupInitializer {
    private static final Logger log = LoggerFactory.getLogger(StartupInitializer.class);

    @Resource
    DocPageVectorStore milvusClient;
    @Resource
    DingTalkClientManager dingdingClient;

    /**
     * 启动应用，初始化系统配置
     */
    @EventListener(ApplicationReadyEvent.class)
    public void onApplicationReady() {
        // 初始化 AI 模型
        AiProviderRegistry.reinitProviders();
        // 初始化 Embedding 模型注册表
        EmbeddingServiceRegistry.initActiveService();
        // 初始化 Milvus 客户端
        try {
            // A Milvus failure is logged rather than rethrown, so the DingTalk client is still
            // initialised and the application keeps running without a vector client.
            milvusClient.initClient();
        } catch (Exception e) {
            log.error("Milvus init error", e);
        }
        // 初始化钉钉客户端
        dingdingClient.initDingdingClient();
    }

}
