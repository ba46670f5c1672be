/*
 * Lists the supported AI providers, each with a stored value, a per-second request limit used for
 * throttling, and a display description. findByValue resolves a stored value such as "openai"
 * through a map built once at class load and returns null when nothing matches. parseName instead
 * matches the constant name and throws for an unknown one.
 */
package com.telrevel.doc.ai.enums;

import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * AI服务枚举
 */
public enum AiProvider {
    FANGZHOU("fangzhou", 10, "火山云方舟"),
    BAILIAN("bailian", 10, "阿里云百炼"),
    QIANFAN("qianfan", 1, "百度云千帆"),
    OPEN_AI("openai", 10, "OpenAI"),
    VLLM("vllm", 10, "VLLM");

    private String value;
    private String desc;
    /**
     * 每秒限流
     */
    private int requestsPerSecond;

    /**
     * Values must be unique, or toMap fails when the class loads.
     */
    private static final Map<String, AiProvider> valueMap = Stream.of(copyValues()).collect(Collectors.toMap(AiProvider::getValue, Function.identity()));

    public static AiProvider[] copyValues() {
        return values().clone();
    }

    public static AiProvider parseName(String name) {
        return Enum.valueOf(AiProvider.class, name);
    }

    AiProvider(String value, int requestsPerSecond, String desc) {
        this.value = value;
        this.requestsPerSecond = requestsPerSecond;
        this.desc = desc;
    }

    public static AiProvider findByValue(String value) {
        return valueMap.get(value);
    }

    public String getDesc() {
        return desc;
    }

    public String getValue() {
        return value;
    }

    public int getRequestsPerSecond() {
        return requestsPerSecond;
    }
}
