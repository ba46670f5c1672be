/*
 * Distinguishes space, anthology and single page by codes 1 to 3, with a lookup from code to
 * constant built once at class initialization.
 */
package com.telrevel.doc.enums;

import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * 类型  1:空间 2:文集 3:单页
 */
public enum SpaceKind {
	SPACE(1, "空间"),
	INTEGRATE(2, "文集"),
	SINGLE(3, "单页"),
	;

	private Integer value;
	private String desc;
	
	SpaceKind(Integer value, String desc) {
		this.value = value;
		this.desc = desc;
	}
	
	private static final Map<Integer, SpaceKind> VALUE_MAP = Stream.of(SpaceKind.values()).collect(Collectors.toMap(SpaceKind::getValue, Function.identity()));

	/**
	 * get(2) returns INTEGRATE; any code outside 1 to 3 returns null.
	 */
	public static SpaceKind get(Integer value) {
		return VALUE_MAP.get(value);
	}

	public Integer getValue() {
		return value;
	}

	public String getDesc() {
		return desc;
	}
}
