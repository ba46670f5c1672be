/*
 * Lists the supported storage backends, each with a display label, a string code and a numeric
 * value, and looks them up by constant name or by code.
 */
package com.telrevel.doc.storage;

import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * 存储类型定义
 *
 */
public enum StorageType {

    DISK("文件系统", "disk", 1),
    ALIYUN_OSS("阿里云OSS", "aliyun-oss", 2),
    TENCENT_COS("腾讯云COS", "tencent-cos", 3),
    HUAWEI_OBS("华为云OBS", "huawei-obs", 4),
    S3_OBJECT("S3对象存储", "s3-object", 5),
            ;

    static public StorageType[] copyValues() {
        return values().clone();
    }

    static public StorageType fromName(String name) {
        // Matches the constant name, not the code: "S3_OBJECT" succeeds while "s3-object" throws
        // IllegalArgumentException.
        return StorageType.valueOf(StorageType.class, name);
    }

    /**
     * Built once at class load from all constants; Collectors.toMap throws on two equal codes, so
     * each code must stay unique. fromCode returns null for an unknown or null code.
     */
    private static final Map<String, StorageType> CODE_MAP = Stream.of(StorageType.copyValues()).collect(Collectors.toMap(StorageType::getCode, Function.identity()));

    public static StorageType fromCode(String code) {
        return CODE_MAP.get(code);
    }

    private String label;
    private String code;
    private Integer value;

    StorageType(String label, String code, Integer value) {
        this.label = label;
        this.code = code;
        this.value = value;
    }

    public String getLabel() {
        return label;
    }

    public String getCode() {
        return code;
    }

    public Integer getValue() {
        return value;
    }
}
