/*
 * Collects every AiProvider bean at startup into a static map keyed by its type value, then
 * returns the chat or rerank provider named in the current AI settings. Lookups are static but the
 * map is filled by an instance hook, so they find nothing until this bean is built.
 * reinitProviders calls init on just the two providers the settings currently name.
 */
package com.telrevel.doc.ai;

import com.telrevel.doc.config2.SystemConfigHolder;
import com.telrevel.doc.config2.AiSettingProperties;
import com.telrevel.doc.enums.ErrorMessage;
import com.telrevel.doc.x.assertion.AssertionException;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.PostConstruct;
import javax.annotation.Resource;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Component;

/**
 * AI供应商注册器
 *
 */
@Component
public class AiProviderRegistry {

    @Resource
    private List<AiProvider> providers;

    /**
     * Shared by all static methods; a later bean with the same type value replaces an earlier one.
     */
    private final static Map<String, AiProvider> providersByType = new HashMap<>();

    @PostConstruct
    private void init() {
        // A provider whose type is null is never registered and cannot be found.
        providers.forEach(it -> {
            if (it.getProductType() != null) {
                providersByType.put(it.getProductType().getValue(), it);
            }
        });
    }

    public static AiProvider getChatProvider() {
        AiSettingProperties aiSetting = SystemConfigHolder.getAiSetting();
        return findProvider(aiSetting.getChatProduct());
    }

    public static AiProvider getRerankProvider() {
        AiSettingProperties aiSetting = SystemConfigHolder.getAiSetting();
        return findProvider(aiSetting.getRerankProduct());
    }

    /**
     * A blank type and an unregistered type both end in the same error, so callers never receive
     * null.
     */
    private static AiProvider findProvider(String type) {
        if (StringUtils.isNotBlank(type)) {
            AiProvider aiProvider = providersByType.get(type);
            if (aiProvider != null) {
                return aiProvider;
            }
        }
        throw new AssertionException(ErrorMessage.NO_BUILT_IN_AI_SERVICE);
    }

    /**
     * 重新初始化服务
     */
    public static void reinitProviders() {
        AiSettingProperties aiSetting = SystemConfigHolder.getAiSetting();

        // Unlike findProvider, a blank or unknown type is skipped silently here; if chat and
        // rerank name the same provider, its init runs twice.
        AiProvider chatProvider = providersByType.get(aiSetting.getChatProduct());
        if (chatProvider != null) {
            chatProvider.init();
        }

        AiProvider rerankProvider = providersByType.get(aiSetting.getRerankProduct());
        if (rerankProvider != null) {
            rerankProvider.init();
        }
    }
}
