/*
 * Implements chat and rerank against the DashScope service, reading model and key settings from
 * SystemConfigHolder on every call. Chat turns stored history into SDK history entries, streams a
 * generation and forwards each incremental chunk to the consumer, blocking the caller until the
 * stream ends. With thinking enabled, reasoning chunks are wrapped in a think block that is closed
 * when the first answer text arrives. Rerank posts a JSON request over HTTP and maps the reply
 * into indices and scores filtered by a minimum score.
 */
package com.telrevel.doc.ai;

import cn.hutool.http.HttpRequest;
import cn.hutool.http.HttpResponse;

import com.alibaba.dashscope.aigc.generation.Generation;
import com.alibaba.dashscope.aigc.generation.GenerationOutput;
import com.alibaba.dashscope.aigc.generation.GenerationParam;
import com.alibaba.dashscope.aigc.generation.GenerationResult;
import com.alibaba.dashscope.aigc.generation.GenerationUsage;
import com.alibaba.dashscope.common.History;
import com.alibaba.dashscope.common.Message;
import com.alibaba.dashscope.common.Role;
import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONObject;
import com.telrevel.doc.ai.chat2.ChatConsumerMsg;
import com.telrevel.doc.ai.chat2.ChatHistory;
import com.telrevel.doc.ai.chat2.AiRerankResponse;
import com.telrevel.doc.ai.chat2.AiRerankResultScore;
import com.telrevel.doc.config2.SystemConfigHolder;
import com.telrevel.doc.config2.AiSettingProperties;
import com.telrevel.doc.rerank.BalianRerankResponse;
import com.telrevel.doc.x.constant.AppConstants;
import com.telrevel.doc.x.assertion.AssertionException;
import com.telrevel.doc.enums.ErrorMessage;

import io.reactivex.Flowable;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

/**
 * 百炼AI实现
 *
 */
@Service
public class BailianAiService implements AiProvider {
    private static final Logger logger = LoggerFactory.getLogger(BailianAiService.class);

    private final static String rerankUrl = "https://dashscope.aliyuncs.com/api/v1/services/rerank/text-rerank/text-rerank";

    @Override
    public com.telrevel.doc.ai.enums.AiProvider getProductType() {
        return com.telrevel.doc.ai.enums.AiProvider.BAILIAN;
    }

    @Override
    public void chatStream(String prompt, Boolean enableThinking, List<ChatHistory> historyList, Consumer<ChatConsumerMsg> msgConsumer) {
        // Each history turn adds up to three entries in order: the document and the user text both
        // as user entries, then the bot reply; blank parts are dropped.
        List<History> history = new LinkedList<>();
        if (CollectionUtils.isNotEmpty(historyList)) {
            for (ChatHistory chatHistory : historyList) {
                if (StringUtils.isNotBlank(chatHistory.getDocument())) {
                    history.add(History.builder().user(chatHistory.getDocument()).build());
                }
                if (StringUtils.isNotBlank(chatHistory.getUser())) {
                    history.add(History.builder().user(chatHistory.getUser()).build());
                }
                if (StringUtils.isNotBlank(chatHistory.getBot())) {
                    history.add(History.builder().bot(chatHistory.getBot()).build());
                }
            }
        }

        // The prompt goes out as the single message with the user role, after all history entries.
        Message systemMsg = Message.builder().role(Role.USER.getValue()).content(prompt).build();
        AiSettingProperties aiSetting = SystemConfigHolder.getAiSetting();
        // incrementalOutput(true) makes each streamed result carry only new text, which is why
        // chunks are forwarded as they come rather than diffed.
        GenerationParam param = GenerationParam.builder().model(aiSetting.getChatBaiLianModel())
                .apiKey(aiSetting.getChatBaiLianApiKey()).history(history).messages(Collections.singletonList(systemMsg))
                .resultFormat(GenerationParam.ResultFormat.MESSAGE).topP(0.8).incrementalOutput(true).build();
        Flowable<GenerationResult> result;
        try {
            // The whole stream is bounded by the session timeout; a failure while starting the
            // call surfaces as a RuntimeException with a fixed message.
            result = new Generation().streamCall(param).timeout(AppConstants.sessionTimeoutMillis, TimeUnit.MILLISECONDS);
        } catch (Exception e) {
            throw new RuntimeException("Generation call error");
        }

        // openReasoning becomes true at the first reasoning chunk and closeReasoning once answer
        // text follows; a closed block also stops any later reasoning from being sent.
        AtomicBoolean openReasoning = new AtomicBoolean(false);
        AtomicBoolean closeReasoning = new AtomicBoolean(false);
        // blockingForEach keeps chatStream synchronous: it returns only when the stream ends or
        // times out.
        result.blockingForEach(msg -> {
            GenerationOutput output = msg.getOutput();
            GenerationOutput.Choice choice = output.getChoices().get(0);
            String content = choice.getMessage().getContent();
            String reasoning = choice.getMessage().getReasoningContent();
            if (StringUtils.isNotEmpty(content)) {
                // The close tag is added only when a think block was opened. Reasoning x then
                // content y produce "<think>\n\nx" and then "\n\n</think>\n\ny". Without thinking
                // enabled, reasoning is dropped and content passes through unchanged.
                if (enableThinking && openReasoning.get() && !closeReasoning.get()) {
                    closeReasoning.set(true);
                    content = "\n\n</think>\n\n" + content;
                }
                msgConsumer.accept(ChatConsumerMsg.response(content));
            } else if (enableThinking && !closeReasoning.get() && StringUtils.isNotEmpty(reasoning)) {
                if (!openReasoning.get()) {
                    openReasoning.set(true);
                    reasoning = "<think>\n\n" + reasoning;
                }
                msgConsumer.accept(ChatConsumerMsg.response(reasoning));
            }
            // Only a chunk whose finish reason is stop triggers the usage log and the completion
            // message with total tokens, so a stream that ends for another reason sends no
            // completion.
            if (Objects.equals(choice.getFinishReason(), "stop")) {
                GenerationUsage usage = msg.getUsage();
                logger.info("Chat stream use tokens，Input：{}，Output：{}，Total：{}", usage.getInputTokens(), usage.getOutputTokens(), usage.getTotalTokens());
                msgConsumer.accept(ChatConsumerMsg.complete(usage.getTotalTokens()));
            }
        });
    }

    @Override
    public AiRerankResponse rerank(String query, List<String> documents, float minScore, int topN) {
        AiSettingProperties aiSetting = SystemConfigHolder.getAiSetting();
        // Model and API key are both required; if either is blank, the call fails before any
        // request is made.
        if (StringUtils.isAnyBlank(aiSetting.getRerankBaiLianModel(), aiSetting.getRerankBaiLianApiKey())) {
            throw new AssertionException(ErrorMessage.AI_SERVICE_NOT_CONFIGURED);
        }
        JSONObject requestData = new JSONObject().fluentPut("model", aiSetting.getRerankBaiLianModel());
        // return_documents false asks only for indices and scores; callers map the indices back to
        // their own document list.
        JSONObject params = new JSONObject().fluentPut("top_n", topN).fluentPut("return_documents", false);
        requestData.put("input", new JSONObject().fluentPut("query", query).fluentPut("documents", documents));
        requestData.put("parameters", params);

        // body() below reads the reply, so this method returns only once the response has arrived,
        // within the session timeout.
        HttpResponse post = HttpRequest.post(rerankUrl).header("Content-Type", "application/json")
                .header("Authorization", "Bearer " + aiSetting.getRerankBaiLianApiKey())
                .body(requestData.toJSONString())
                .timeout(AppConstants.sessionTimeoutMillis.intValue())
                .executeAsync();
        BalianRerankResponse response = JSON.parseObject(post.body(), BalianRerankResponse.class);
        // The server returns at most topN results, and results below minScore are dropped here;
        // topN 3 with scores 0.9, 0.5, 0.2 and minScore 0.4 leaves two entries.
        List<AiRerankResultScore> resultList = response.getOutput().getResults().stream().filter(it -> it.getRelevance_score() >= minScore)
                .map(it -> AiRerankResultScore.of(it.getIndex(), it.getRelevance_score())).collect(Collectors.toList());
        AiRerankResponse rerankResponse = new AiRerankResponse();
        rerankResponse.setTotalTokens(response.getUsage().getTotal_tokens());
        rerankResponse.setResultList(resultList);
        return rerankResponse;
    }
}
