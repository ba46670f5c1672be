/*
 * Lists the search service kinds, each with a code and a display name, and looks them up by code
 * through a map built once from all the constants.
 */
package com.telrevel.doc.ai.chat;

import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public enum SearchServiceType {

    LOCAL("local", "内置服务"),
    ;
    private String code;
    private String name;

    SearchServiceType(String code, String name) {
        this.code = code;
        this.name = name;
    }

    /**
     * Built when the class is initialised; an unknown code makes get return null, and duplicate
     * codes would make toMap throw.
     */
    private static final Map<String, SearchServiceType> ENUM_CODE_MAP = Stream.of(SearchServiceType.values()).collect(Collectors.toMap(SearchServiceType::getCode, item -> item));

    public static SearchServiceType get(String code) {
        return ENUM_CODE_MAP.get(code);
    }

    public String getCode() {
        return code;
    }

    public String getName() {
        return name;
    }
}
