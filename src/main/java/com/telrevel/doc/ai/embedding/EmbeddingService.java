/*
 * Contract for provider-specific text embedding, plus shared helpers built on embed.
 * Implementations supply the provider, the raw embed call and a connection check. The defaults
 * derive the vector dimension from a probe call, throttle by the provider's per-second limit, and
 * fit vectors to a fixed length. embedWithRetry ties these together: it calls embed up to
 * maxRetries times, pausing after each failure, and pads or truncates the first successful result.
 */
package com.telrevel.doc.ai.embedding;

import com.telrevel.doc.config2.AiSettingProperties;
import com.telrevel.doc.enums.ErrorMessage;
import com.telrevel.doc.ai.enums.AiProvider;
import com.telrevel.doc.x.assertion.AssertionException;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.apache.commons.collections4.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 向量化服务
 */
public interface EmbeddingService {
    Logger LOG = LoggerFactory.getLogger(EmbeddingService.class);

    default void init(){
    }

    AiProvider getProvider();

    default int getVectorDimension() {
        try {
            List<Float> list = embed("hi");
            return list.size();
        } catch (Exception e) {
            LOG.error("Get vector dimension failed", e);
            throw new AssertionException(ErrorMessage.VECTOR_CALCULATION_FAILED);
        }
    }

    default void sleepForRateLimit() {
        int requestsPerSecond = getProvider().getRequestsPerSecond();
        try {
            // E.g. a limit of 10 requests per second gives a 100 ms pause, and QIANFAN's limit of
            // 1 gives 1000 ms; an interruption is swallowed.
            Thread.sleep(1000 / requestsPerSecond);
        } catch (Exception ignored) {
        }
    }

    default List<Float> padOrTruncate(List<Float> list, Integer size) {
        // Returns the input unchanged when it is empty, the size is missing or not positive, or
        // the length already matches; truncation returns a subList view of the input.
        if (CollectionUtils.isEmpty(list) || size == null || size <= 0 || Objects.equals(list.size(), size)) {
            return list;
        }
        if (list.size() > size) {
            return list.subList(0, size);
        }
        // E.g. [a, b, c] with size 5 becomes [a, b, c, 0, 0].
        List<Float> res = new ArrayList<>(size);
        res.addAll(list);
        while (res.size() < size) {
            res.add(0F);
        }
        return res;
    }

    default List<Float> embedWithRetry(String text, Integer size, int maxRetries) {
        Exception lastException = null;
        // With maxRetries of zero or less, embed is never called and the thrown exception has a
        // null cause.
        for (int i = 0; i < maxRetries; i++) {
            try {
                List<Float> embed = embed(text);
                return padOrTruncate(embed, size);
            } catch (Exception e) {
                lastException = e;
            }
            // The pause also runs after the last failed attempt, before the exception is thrown.
            sleepForRateLimit();
        }
        throw new RuntimeException("Embedding data is empty", lastException);
    }

    List<Float> embed(String text);

    void checkConnection(AiSettingProperties setting);
}
