/*
 * Lists display themes, each with a label and a numeric code, and resolves a theme from its label
 * rather than its code.
 */
package com.telrevel.doc.enums;

import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * 类型  1.空间简洁主题 2.空间搜索主题 3.文集
 */
public enum SpaceTheme {
	
	SPACE_SIMPLE("空间简洁主题", 1),
	SPACE_FS("空间搜索主题", 2),
	INTEGRATE("文集", 3),
	;

	private String label;
	private Integer value;
	
	/**
	 * Takes the label first and then the code, the opposite argument order to ApiAction's
	 * constructor.
	 */
	SpaceTheme(String label, Integer value) {
		this.label = label;
		this.value = value;
	}
	
	private static final Map<String, SpaceTheme> VALUE_MAP = Stream.of(SpaceTheme.values()).collect(Collectors.toMap(SpaceTheme::getLabel, Function.identity()));

	/**
	 * Matches on the label string, so get("1") returns null even though SPACE_SIMPLE has code 1.
	 */
	public static SpaceTheme get(String code) {
		return VALUE_MAP.get(code);
	}

	public String getLabel() {
		return label;
	}

	public Integer getValue() {
		return value;
	}
}
