/*
 * Streams chat from an OpenAI-compatible chat completions endpoint through WebClient, passing text
 * chunks and a final token count to the consumer. The request asks for usage inside the stream,
 * and the last total seen is reported at the done marker. Two think formats are handled: a
 * separate reasoning field, wrapped in a think block as the other providers do, and think tags
 * written inline in the content, detected by buffering the first characters. The subscription is
 * asynchronous, so chatStream returns before any chunk arrives, and all stream state lives in
 * atomics captured by the callbacks.
 */
package com.telrevel.doc.ai;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONObject;
import com.telrevel.doc.ai.chat2.ChatConsumerMsg;
import com.telrevel.doc.ai.chat2.ChatHistory;
import com.telrevel.doc.chat.OpenaiStreamResult;
import com.telrevel.doc.config2.SystemConfigHolder;
import com.telrevel.doc.config2.AiSettingProperties;
import com.telrevel.doc.x.constant.AppConstants;

import java.time.Duration;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;
import org.springframework.web.reactive.function.client.WebClient;

import reactor.core.publisher.Flux;

/**
 * OpenAI流式聊天实现
 *
 */
@Service
public class OpenAiService implements AiProvider {
    private static final Logger logger = LoggerFactory.getLogger(OpenAiService.class);
    private static final String openAiChatUrl = "https://api.openai.com/v1/chat/completions";

    @Override
    public com.telrevel.doc.ai.enums.AiProvider getProductType() {
        return com.telrevel.doc.ai.enums.AiProvider.OPEN_AI;
    }

    @Override
    public void chatStream(String prompt, Boolean enableThinking, List<ChatHistory> historyList, Consumer<ChatConsumerMsg> msgConsumer) {
        AiSettingProperties aiSetting = SystemConfigHolder.getAiSetting();
        JSONObject data = new JSONObject().fluentPut("model", aiSetting.getChatOpenaiModel())
                .fluentPut("stream", true).fluentPut("stream_options", new JSONObject().fluentPut("include_usage", true));
        // History becomes messages in turn order: the document and user text with the user role,
        // and the bot reply with the assistant role; the prompt is appended last as a user
        // message.
        List<JSONObject> message = new LinkedList<>();
        if (CollectionUtils.isNotEmpty(historyList)) {
            for (ChatHistory chatHistory : historyList) {
                if (StringUtils.isNotBlank(chatHistory.getDocument())) {
                    message.add(new JSONObject().fluentPut("role", "user").fluentPut("content", chatHistory.getDocument()));
                }
                if (StringUtils.isNotBlank(chatHistory.getUser())) {
                    message.add(new JSONObject().fluentPut("role", "user").fluentPut("content", chatHistory.getUser()));
                }
                if (StringUtils.isNotBlank(chatHistory.getBot())) {
                    message.add(new JSONObject().fluentPut("role", "assistant").fluentPut("content", chatHistory.getBot()));
                }
            }
        }
        message.add(new JSONObject().fluentPut("role", "user").fluentPut("content", prompt));
        data.put("messages", message);

        // A blank configured URL falls back to the default endpoint; each emitted string is one
        // streamed payload, including the done marker.
        Flux<String> flux = WebClient.create().post().uri(StringUtils.defaultIfBlank(aiSetting.getChatOpenaiUrl(), openAiChatUrl))
                .header("Content-Type", "application/json").header("Authorization", "Bearer " + aiSetting.getChatOpenaiApiSecret())
                .bodyValue(data.toJSONString()).retrieve().bodyToFlux(String.class);

        // isHasReasoning is set by the first reasoning-field chunk; once it is set, content skips
        // the inline-tag buffering below.
        AtomicBoolean isHasReasoning = new AtomicBoolean(false);
        AtomicBoolean isCloseReasoning = new AtomicBoolean(false);
        AtomicInteger totalTokens = new AtomicInteger(0);

        // 内容识别-响应数据
        StringBuilder contentBuffer = new StringBuilder();
        // Inline-tag state: contentFinish marks that the first buffer of at least 10 characters
        // has been judged, contentWithThink that it began with <think>, and contentWithThinkFinish
        // that </think> has appeared in the buffer.
        AtomicBoolean contentWithThink = new AtomicBoolean(false);
        AtomicBoolean contentWithThinkFinish = new AtomicBoolean(false);
        AtomicBoolean contentFinish = new AtomicBoolean(false);

        flux.timeout(Duration.ofMillis(AppConstants.sessionTimeoutMillis)).subscribe(msg -> {
            // At the done marker, a buffer shorter than 10 characters that was never judged is
            // flushed whole, and then completion is sent with the last reported total.
            if (Objects.equals(msg, "[DONE]")) {
                // 未完成-则发送缓冲区数据
                if (!contentFinish.get() && contentBuffer.length() > 0) {
                    msgConsumer.accept(ChatConsumerMsg.response(contentBuffer.toString()));
                }
                msgConsumer.accept(ChatConsumerMsg.complete(totalTokens.get()));
                return;
            }
            OpenaiStreamResult result = JSON.parseObject(msg, OpenaiStreamResult.class);
            // Usage can arrive in a chunk without choices, so it is recorded before the
            // empty-choices return below.
            if (result.getUsage() != null && result.getUsage().getTotal_tokens() != null) {
                totalTokens.set(result.getUsage().getTotal_tokens());
            }
            if (!CollectionUtils.isNotEmpty(result.getChoices())) {
                return;
            }
            OpenaiStreamResult.Choices choices = result.getChoices().get(0);
            if (choices.getDelta() == null) {
                return;
            }
            String content = choices.getDelta().getContent();
            String reasoning = choices.getDelta().getReasoning_content();
            if (StringUtils.isNotEmpty(content)) {
                if (isHasReasoning.get()) {
                    if (enableThinking && !isCloseReasoning.get()) {
                        isCloseReasoning.set(true);
                        content = "\n\n</think>\n\n" + content;
                    }
                    msgConsumer.accept(ChatConsumerMsg.response(content));
                    return;
                }
                // Content is buffered until it reaches 10 characters, so a leading <think> split
                // across chunks is still recognised. For example, chunks "<th", "ink>" and "Hi"
                // add up to 9 characters and wait; a further "x" reaches 10 and triggers the
                // check.
                contentBuffer.append(content);
                // 按最长标签（think）计算长度
                if (contentBuffer.length() < 10) {
                    return;
                }
                // First judgement of the buffer: without a leading <think>, or with thinking
                // enabled, the whole buffer is sent. Otherwise only the text after the last
                // </think> is sent if that tag is already present, and the rest is withheld.
                if (!contentFinish.get()) {
                    contentFinish.set(true);
                    if (StringUtils.startsWith(contentBuffer, "<think>")) {
                        contentWithThink.set(true);
                    }
                    if (!contentWithThink.get()) {
                        msgConsumer.accept(ChatConsumerMsg.response(contentBuffer.toString()));
                        return;
                    }
                    if (enableThinking) {
                        msgConsumer.accept(ChatConsumerMsg.response(contentBuffer.toString()));
                        return;
                    }
                    contentWithThinkFinish.set(StringUtils.contains(contentBuffer, "</think>"));
                    if (contentWithThinkFinish.get()) {
                        String aggregated = contentBuffer.toString();
                        String suffix = StringUtils.substringAfterLast(aggregated, "</think>");
                        if (StringUtils.isNotEmpty(suffix)) {
                            msgConsumer.accept(ChatConsumerMsg.response(suffix));
                        }
                    }
                    return;
                }
                // After the first judgement, chunks pass straight through when there was no think
                // tag or the tag has already closed.
                if (contentWithThinkFinish.get() || !contentWithThink.get()) {
                    msgConsumer.accept(ChatConsumerMsg.response(content));
                    return;
                }
                // Inside an inline think block with thinking disabled, chunks are withheld until
                // </think> appears; then only the buffer's text after the last </think> is sent,
                // so a buffer of "<think>plan</think>Ans" sends "Ans".
                contentWithThinkFinish.set(StringUtils.contains(contentBuffer, "</think>"));
                if (enableThinking) {
                    msgConsumer.accept(ChatConsumerMsg.response(content));
                    return;
                }
                if (contentWithThinkFinish.get()) {
                    String aggregated = contentBuffer.toString();
                    String suffix = StringUtils.substringAfterLast(aggregated, "</think>");
                    if (StringUtils.isNotEmpty(suffix)) {
                        msgConsumer.accept(ChatConsumerMsg.response(suffix));
                    }
                }
            } else if (enableThinking && !isCloseReasoning.get() && StringUtils.isNotEmpty(reasoning)) {
                if (!isHasReasoning.get()) {
                    isHasReasoning.set(true);
                    reasoning = "<think>\n\n" + reasoning;
                }
                msgConsumer.accept(ChatConsumerMsg.response(reasoning));
            }
        }, (ex) -> {
            // An error or a timeout is logged and followed by a completion without a token count,
            // so the consumer still learns that the stream ended.
            logger.error("OpenAI error", ex);
            msgConsumer.accept(ChatConsumerMsg.complete());
        }, () -> {
            // Normal completion of the flux also signals the consumer, without a token count.
            msgConsumer.accept(ChatConsumerMsg.complete());
        });
    }

}
