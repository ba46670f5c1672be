/*
 * Embeds text through the Volcengine Ark SDK as the FANGZHOU provider. Unlike the other providers
 * it keeps a long-lived ArkService built by init from the stored API key. embed uses that shared
 * client with the configured endpoint id as the model, so init must have run first.
 * checkConnection instead builds a temporary client from the passed settings and shuts it down
 * afterwards, leaving the shared client untouched.
 */
package com.telrevel.doc.ai.embedding;

import com.volcengine.ark.runtime.model.embeddings.Embedding;
import com.volcengine.ark.runtime.model.embeddings.EmbeddingRequest;
import com.volcengine.ark.runtime.model.embeddings.EmbeddingResult;
import com.volcengine.ark.runtime.service.ArkService;
import com.telrevel.doc.config2.AiSettingProperties;
import com.telrevel.doc.config2.SystemConfigHolder;
import com.telrevel.doc.ai.enums.AiProvider;

import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

/**
 * 火山云方舟
 */
@Service
public class FangZhouEmbeddingService implements EmbeddingService {

    private final static Logger logger = LoggerFactory.getLogger(FangZhouEmbeddingService.class);
    /**
     * Shared client, replaced on each init; null until the first init.
     */
    ArkService arkService;

    @Override
    public void init() {
        // The previous client's executor is shut down before replacement so its threads are
        // released.
        if (arkService != null) {
            arkService.shutdownExecutor();
        }
        AiSettingProperties aiSetting = SystemConfigHolder.getAiSetting();
        arkService = new ArkService(aiSetting.getVectorFangZhouApiKey());
    }

    @Override
    public AiProvider getProvider() {
        return AiProvider.FANGZHOU;
    }

    @Override
    public List<Float> embed(String text) {
        AiSettingProperties aiSetting = SystemConfigHolder.getAiSetting();
        return embedWithArk(arkService, aiSetting, text);
    }

    /**
     * The client is a parameter so the same request path serves both the shared client and
     * checkConnection's temporary one.
     */
    private List<Float> embedWithArk(ArkService service, AiSettingProperties setting, String text) {
        EmbeddingResult embeddingResult = service.createEmbeddings(EmbeddingRequest.builder()
                .input(Collections.singletonList(text))
                .model(setting.getVectorFangZhouEndpointId())
                .build());
        if (CollectionUtils.isEmpty(embeddingResult.getData())) {
            throw new RuntimeException("Embedding data is empty");
        }
        // Only the first entry is read because one text is sent per request.
        Embedding embedding = embeddingResult.getData().get(0);
        return embedding.getEmbedding().stream().map(Float::new).collect(Collectors.toList());
    }

    @Override
    public void checkConnection(AiSettingProperties setting) {
        ArkService arkService = new ArkService(setting.getVectorFangZhouApiKey());
        try {
            embedWithArk(arkService, setting, "hi");
        } catch (Exception e) {
            throw new RuntimeException(e);
        } finally {
            // Runs on both success and failure, so the temporary client's executor does not
            // outlive the check.
            arkService.shutdownExecutor();
        }
    }
}
