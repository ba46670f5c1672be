/*
 * Maps provider values to EmbeddingService beans and resolves the one selected in the current AI
 * settings. Spring injects every EmbeddingService bean, and init then fills a static map keyed by
 * AiProvider value, so the static lookups work only after this component is initialized.
 * getActiveService fails with NO_BUILT_IN_AI_SERVICE when no product is configured or none
 * matches. initActiveService and checkActiveService do nothing for an unknown product.
 */
package com.telrevel.doc.ai.embedding;

import com.telrevel.doc.config2.AiSettingProperties;
import com.telrevel.doc.config2.SystemConfigHolder;
import com.telrevel.doc.enums.ErrorMessage;
import com.telrevel.doc.x.assertion.AssertionException;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.annotation.PostConstruct;
import javax.annotation.Resource;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Component;

/**
 * 向量服务注册器
 */
@Component
public class EmbeddingServiceRegistry {
    @Resource
    private List<EmbeddingService> services;

    /**
     * Static so that callers can resolve services without injecting the registry; a later bean
     * with the same provider value replaces an earlier one.
     */
    private static final Map<String, EmbeddingService> providerMap = new HashMap<>();

    @PostConstruct
    private void init() {
        services.forEach(e -> {
            // Services whose provider is null are left out of the map.
            if (Objects.nonNull(e.getProvider())) {
                providerMap.put(e.getProvider().getValue(), e);
            }
        });
    }

    public static EmbeddingService getActiveService() {
        AiSettingProperties aiSetting = SystemConfigHolder.getAiSetting();
        if (StringUtils.isBlank(aiSetting.getVectorProduct())) {
            throw new AssertionException(ErrorMessage.NO_BUILT_IN_AI_SERVICE);
        }
        EmbeddingService embeddingService = providerMap.get(aiSetting.getVectorProduct());
        if (Objects.isNull(embeddingService)) {
            throw new AssertionException(ErrorMessage.NO_BUILT_IN_AI_SERVICE);
        }
        return embeddingService;
    }
    /**
     * Re-runs init on the active service, letting a provider such as FangZhou rebuild its client
     * from the current settings.
     */
    public static void initActiveService() {
        AiSettingProperties aiSetting = SystemConfigHolder.getAiSetting();
        EmbeddingService embeddingService = providerMap.get(aiSetting.getVectorProduct());
        if (Objects.nonNull(embeddingService)) {
            embeddingService.init();
        }
    }
    /**
     * Looks up the passed settings rather than the stored ones, so a configuration can be checked
     * before it is stored.
     */
    public static void checkActiveService(AiSettingProperties aiSetting) {
        EmbeddingService embeddingService = providerMap.get(aiSetting.getVectorProduct());
        if (Objects.nonNull(embeddingService)) {
            embeddingService.checkConnection(aiSetting);
        }
    }
}
