/*
 * Produces an embedding vector for one text through the DashScope TextEmbedding client, serving as
 * the BAILIAN provider of EmbeddingService. embed reads the current AI settings from
 * SystemConfigHolder on every call and delegates to embedWithSetting, which builds a single-text
 * request from the configured model and API key. checkConnection runs the same path with
 * caller-supplied settings, so a candidate configuration can be tested before it is stored. Any
 * failure, including an empty result, surfaces as a RuntimeException wrapping the cause.
 */
package com.telrevel.doc.ai.embedding;

import com.alibaba.dashscope.embeddings.TextEmbedding;
import com.alibaba.dashscope.embeddings.TextEmbeddingParam;
import com.alibaba.dashscope.embeddings.TextEmbeddingResult;
import com.telrevel.doc.config2.AiSettingProperties;
import com.telrevel.doc.config2.SystemConfigHolder;
import com.telrevel.doc.ai.enums.AiProvider;

import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

/**
 * 阿里云百炼服务
 */
@Service
public class BaiLianEmbeddingService implements EmbeddingService {

    private final static Logger logger = LoggerFactory.getLogger(BaiLianEmbeddingService.class);

    @Override
    public AiProvider getProvider() {
        return AiProvider.BAILIAN;
    }

    @Override
    public List<Float> embed(String text) {
        AiSettingProperties systemConfig = SystemConfigHolder.getAiSetting();
        return embedWithSetting(systemConfig, text);
    }

    public List<Float> embedWithSetting(AiSettingProperties setting, String text) {
        TextEmbeddingParam param = TextEmbeddingParam.builder().model(setting.getVectorBaiLianModel()).apiKey(setting.getVectorBaiLianApiKey())
                .texts(Collections.singletonList(text))
                .build();
        try {
            TextEmbedding embedding = new TextEmbedding();
            TextEmbeddingResult result = embedding.call(param);
            // Covers both a null output and an empty embeddings list; the exception thrown here is
            // caught below and rewrapped as "Embedding error".
            if (Objects.isNull(result.getOutput()) || CollectionUtils.isEmpty(result.getOutput().getEmbeddings())) {
                throw new RuntimeException("Embedding data is empty");
            }
            // Only the first embedding is read because the request carries exactly one text; each
            // value is converted to Float.
            return result.getOutput().getEmbeddings().get(0).getEmbedding().stream().map(Float::new).collect(Collectors.toList());
        } catch (Exception e) {
            throw new RuntimeException("Embedding error", e);
        }
    }

    @Override
    public void checkConnection(AiSettingProperties setting) {
        embedWithSetting(setting, "hi");
    }
}
