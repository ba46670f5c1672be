/*
 * Embeds text with the Baidu Qianfan SDK as the QIANFAN provider. Each call builds a new Qianfan
 * client from the access and secret keys, sends one text to the configured model, and converts the
 * first result's BigDecimal values to Float. embed reads the stored settings and checkConnection
 * the passed ones. SDK errors are not wrapped and propagate as thrown.
 */
package com.telrevel.doc.ai.embedding;

import com.baidubce.qianfan.Qianfan;
import com.baidubce.qianfan.model.embedding.EmbeddingData;
import com.baidubce.qianfan.model.embedding.EmbeddingResponse;
import com.telrevel.doc.config2.AiSettingProperties;
import com.telrevel.doc.config2.SystemConfigHolder;
import com.telrevel.doc.ai.enums.AiProvider;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

/**
 * 百度云千帆向量化服务
 */
@Service
public class QianFanEmbeddingService implements EmbeddingService {

    private final static Logger logger = LoggerFactory.getLogger(QianFanEmbeddingService.class);

    @Override
    public AiProvider getProvider() {
        return AiProvider.QIANFAN;
    }

    @Override
    public List<Float> embed(String text) {
        AiSettingProperties setting = SystemConfigHolder.getAiSetting();
        return embedWithSetting(setting, text);
    }

    private List<Float> embedWithSetting(AiSettingProperties setting, String text) {
        // A fresh client per call means changed keys take effect at once, with no init step
        // needed.
        Qianfan qianfan = new Qianfan(setting.getVectorQianFanAccessKey(), setting.getVectorQianFanSecretKey());
        EmbeddingResponse response = qianfan.embedding().model(setting.getVectorQianFanModel())
                .input(Collections.singletonList(text))
                .execute();
        // An empty data list is reported as an error rather than returned as an empty vector.
        if (CollectionUtils.isEmpty(response.getData())) {
            throw new RuntimeException("Embedding data is empty");
        }
        EmbeddingData embeddingData = response.getData().get(0);
        return embeddingData.getEmbedding().stream().map(BigDecimal::floatValue).collect(Collectors.toList());
    }

    @Override
    public void checkConnection(AiSettingProperties setting) {
        embedWithSetting(setting, "hi");
    }
}
