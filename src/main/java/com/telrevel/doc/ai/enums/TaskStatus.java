/*
 * Task states with integer codes 0 to 2 and their descriptions. findByValue turns a stored code
 * into its state through a map built at class load and returns null for an unknown code. parseName
 * matches constant names and throws when there is no match.
 */
package com.telrevel.doc.ai.enums;

import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * 状态
 */
public enum TaskStatus {
    CREATED(0, "待处理"),
    SUCCESS(1, "成功"),
    ERROR(2, "失败");

    private Integer value;
    private String desc;

    private static final Map<Integer, TaskStatus> valueMap = Stream.of(copyValues()).collect(Collectors.toMap(TaskStatus::getValue, Function.identity()));

    public static TaskStatus[] copyValues() {
        return values().clone();
    }

    public static TaskStatus parseName(String name) {
        return Enum.valueOf(TaskStatus.class, name);
    }

    TaskStatus(Integer value, String desc) {
        this.value = value;
        this.desc = desc;
    }

    public static TaskStatus findByValue(Integer value) {
        return valueMap.get(value);
    }

    public String getDesc() {
        return desc;
    }

    public Integer getValue() {
        return value;
    }
}
