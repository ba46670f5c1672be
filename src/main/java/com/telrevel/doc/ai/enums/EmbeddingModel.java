/*
 * Enumerates embedding models, here a single one, keyed by a stored value. findByValue looks the
 * value up in a map built at class load and returns null when nothing matches. parseName uses the
 * constant name and throws when there is no match.
 */
package com.telrevel.doc.ai.enums;

import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * embedding模型枚举
 */
public enum EmbeddingModel {
    MINI_LM_L6_V2("MiniLmL6V2", "MiniLmL6V2");

    private String value;
    private String desc;

    private static final Map<String, EmbeddingModel> valueMap = Stream.of(copyValues()).collect(Collectors.toMap(EmbeddingModel::getValue, Function.identity()));

    public static EmbeddingModel[] copyValues() {
        return values().clone();
    }

    public static EmbeddingModel parseName(String name) {
        return Enum.valueOf(EmbeddingModel.class, name);
    }

    EmbeddingModel(String value, String desc) {
        this.value = value;
        this.desc = desc;
    }

    public static EmbeddingModel findByValue(String value) {
        return valueMap.get(value);
    }

    public String getDesc() {
        return desc;
    }

    public String getValue() {
        return value;
    }
}
