/*
 * Maps sharing modes, from internal use through open space and anthology to open API access, to
 * codes 1 to 5, and resolves a constant from its code.
 */
package com.telrevel.doc.enums;

import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * 分享类型
 */
public enum ShareType {
	INNER(1, "内部"),
	SINGLE_PAGE_SHARE(2, "单页分享"),
	OPEN_SPACE(3, "开放空间"),
	OPEN_INTEGRATE(4, "开放文集"),
	OPEN_API(5, "开放接口"),
	;

	private Integer value;
	private String desc;
	
	ShareType(Integer value, String desc) {
		this.value = value;
		this.desc = desc;
	}
	
	private static final Map<Integer, ShareType> VALUE_MAP = Stream.of(ShareType.values()).collect(Collectors.toMap(ShareType::getValue, Function.identity()));

	/**
	 * Lookup uses Integer.equals on keys, so get(2) yields SINGLE_PAGE_SHARE and get(6) yields
	 * null.
	 */
	public static ShareType get(Integer value) {
		return VALUE_MAP.get(value);
	}

	public Integer getValue() {
		return value;
	}

	public String getDesc() {
		return desc;
	}
}
