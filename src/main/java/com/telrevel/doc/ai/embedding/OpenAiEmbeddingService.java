/*
 * Embeds text by posting JSON to an OpenAI-style embeddings endpoint with Hutool's HTTP client, as
 * the OPEN_AI provider. embed reads the stored settings and checkConnection the passed ones, and
 * both go through embedWithSetting. The request carries the model and input, a Bearer token from
 * the API secret, and a 60-second timeout. A reply must contain a non-empty data array and a usage
 * object, and the first data entry's embedding array is returned as Float values.
 */
package com.telrevel.doc.ai.embedding;

import cn.hutool.http.HttpRequest;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONArray;
import com.alibaba.fastjson2.JSONObject;
import com.telrevel.doc.config2.AiSettingProperties;
import com.telrevel.doc.config2.SystemConfigHolder;
import com.telrevel.doc.ai.enums.AiProvider;

import java.util.List;
import java.util.Objects;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

/**
 * openai 向量化服务
 */
@Service
public class OpenAiEmbeddingService implements EmbeddingService {

    private final static Logger logger = LoggerFactory.getLogger(OpenAiEmbeddingService.class);

    /**
     * Used when no custom URL is configured; setting vectorOpenaiUrl lets a compatible service be
     * reached instead.
     */
    private static final String OPENAI_EMBEDDINGS_URL = "https://api.openai.com/v1/embeddings";

    @Override
    public AiProvider getProvider() {
        return AiProvider.OPEN_AI;
    }

    @Override
    public List<Float> embed(String text) {
        AiSettingProperties setting = SystemConfigHolder.getAiSetting();
        return embedWithSetting(setting, text);
    }

    private List<Float> embedWithSetting(AiSettingProperties setting, String text) {
        JSONObject requestJson = new JSONObject().fluentPut("model", setting.getVectorOpenaiModel())
                .fluentPut("input", text);
        String vectorOpenaiUrl = StringUtils.defaultIfBlank(setting.getVectorOpenaiUrl(), OPENAI_EMBEDDINGS_URL);
        // body() reads the response stream, so this call still waits for the reply before parsing.
        String body = HttpRequest.post(vectorOpenaiUrl)
                .header("Content-Type", "application/json")
                .header("Authorization", "Bearer " + setting.getVectorOpenaiApiSecret())
                .body(requestJson.toJSONString())
                // 60秒超时
                .timeout(60 * 1000)
                .executeAsync()
                .body();
        JSONObject json = JSON.parseObject(body);
        if (Objects.isNull(json)) {
            throw new RuntimeException("Embedding data is empty");
        }
        JSONArray jsonArray = json.getJSONArray("data");
        JSONObject usage = json.getJSONObject("usage");
        // A reply without a usage object counts as invalid even when data is present; the raw body
        // is logged to show what came back.
        if (CollectionUtils.isEmpty(jsonArray) || Objects.isNull(usage)) {
            logger.error("Embedding data is empty：{}", body);
            throw new RuntimeException("Embedding data is empty");
        }
        try {
            // A missing or non-numeric embedding array lands in the catch, which logs the body and
            // rethrows.
            return jsonArray.toJavaList(JSONObject.class).get(0).getJSONArray("embedding").toJavaList(Float.class);
        } catch (Exception e) {
            logger.error("Embedding data parse error：{}", body);
            throw new RuntimeException(e);
        }
    }

    @Override
    public void checkConnection(AiSettingProperties setting) {
        embedWithSetting(setting, "hi");
    }
}
