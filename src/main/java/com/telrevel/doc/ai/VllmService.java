/*
 * Provides rerank against a configured vLLM-style HTTP endpoint, while chat is not supported.
 * Rerank requires URL, secret and model settings. It posts the query, documents and top_n as JSON
 * with the secret as a bearer token, then maps the reply's indices and scores into the shared
 * response, filtered by minScore.
 */
package com.telrevel.doc.ai;

import cn.hutool.http.HttpRequest;
import cn.hutool.http.HttpResponse;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONObject;
import com.telrevel.doc.ai.chat2.ChatConsumerMsg;
import com.telrevel.doc.ai.chat2.ChatHistory;
import com.telrevel.doc.ai.chat2.AiRerankResponse;
import com.telrevel.doc.ai.chat2.AiRerankResultScore;
import com.telrevel.doc.config2.SystemConfigHolder;
import com.telrevel.doc.config2.AiSettingProperties;
import com.telrevel.doc.rerank.VllmRerankResponse;
import com.telrevel.doc.x.constant.AppConstants;
import com.telrevel.doc.x.assertion.AssertionException;
import com.telrevel.doc.enums.ErrorMessage;

import java.util.List;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Service;

/**
 * VLLM服务实现
 *
 */
@Service
public class VllmService implements AiProvider {
    @Override
    public com.telrevel.doc.ai.enums.AiProvider getProductType() {
        return com.telrevel.doc.ai.enums.AiProvider.VLLM;
    }

    @Override
    public void chatStream(String prompt, Boolean enableThinking, List<ChatHistory> historyList, Consumer<ChatConsumerMsg> msgConsumer) {
        // Any caller that selects this provider for chat gets this exception on every call.
        throw new UnsupportedOperationException("VLLM chat stream is not implemented yet.");
    }

    @Override
    public AiRerankResponse rerank(String query, List<String> documents, float minScore, int topN) {
        AiSettingProperties aiSetting = SystemConfigHolder.getAiSetting();
        if (StringUtils.isAnyBlank(aiSetting.getRerankVllmUrl(), aiSetting.getRerankVllmSecret(), aiSetting.getRerankVllmModel())) {
            throw new AssertionException(ErrorMessage.AI_SERVICE_NOT_CONFIGURED);
        }
        // Unlike the DashScope body, top_n, query and documents sit at the top level of the JSON.
        JSONObject requestData = new JSONObject().fluentPut("model", aiSetting.getRerankVllmModel())
                .fluentPut("top_n", topN).fluentPut("query", query).fluentPut("documents", documents);

        HttpResponse post = HttpRequest.post(aiSetting.getRerankVllmUrl()).header("Content-Type", "application/json")
                .header("Authorization", "Bearer " + aiSetting.getRerankVllmSecret())
                .body(requestData.toJSONString())
                .timeout(AppConstants.sessionTimeoutMillis.intValue())
                .executeAsync();
        // body() reads the reply, so the method returns only once the response has arrived, within
        // the session timeout.
        VllmRerankResponse response = JSON.parseObject(post.body(), VllmRerankResponse.class);
        // Scores below minScore are dropped, and the list is then cut to topN here as well; topN 2
        // with scores 0.8, 0.6, 0.3 and minScore 0.5 keeps the first two.
        List<AiRerankResultScore> resultList = response.getResults().stream().filter(it -> it.getRelevance_score() >= minScore)
                .map(it -> AiRerankResultScore.of(it.getIndex(), it.getRelevance_score()))
                .limit(topN).collect(Collectors.toList());
        AiRerankResponse rerankResponse = new AiRerankResponse();
        rerankResponse.setTotalTokens(response.getUsage().getTotal_tokens());
        rerankResponse.setResultList(resultList);
        return rerankResponse;
    }
}
