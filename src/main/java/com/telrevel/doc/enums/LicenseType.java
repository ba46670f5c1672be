/*
 * Maps license kinds to integer codes 1 to 4 with descriptions, and resolves a constant from its
 * code through a map built once at class initialization.
 */
package com.telrevel.doc.enums;

import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * 授权类型 1:商业授权 2:免费授权 3:团队版授权 4:企业版授权
 */
public enum LicenseType {
	BUSINESS(1, "商业授权"),
	FREE(2, "免费授权"),
	TEAM(3, "团队版授权"),
	ENTERPRISE(4, "企业版授权"),
	;

	private Integer value;
	private String desc;
	
	LicenseType(Integer value, String desc) {
		this.value = value;
		this.desc = desc;
	}
	
	/**
	 * A duplicate code would make toMap throw IllegalStateException and fail class initialization.
	 */
	private static final Map<Integer, LicenseType> VALUE_MAP = Stream.of(LicenseType.values()).collect(Collectors.toMap(LicenseType::getValue, Function.identity()));

	/**
	 * Returns null for an unknown code, e.g. get(5).
	 */
	public static LicenseType get(Integer value) {
		return VALUE_MAP.get(value);
	}

	public Integer getValue() {
		return value;
	}

	public String getDesc() {
		return desc;
	}
}
