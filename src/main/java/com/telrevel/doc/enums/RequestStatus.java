/*
 * Tracks a request's progress as code 0 for start, 1 for success and 2 for failure, with a
 * code-to-constant map built once at class initialization.
 */
package com.telrevel.doc.enums;

import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * 请求状态
 */
public enum RequestStatus {
	START(0, "开始请求"),
	SUCCESS(1, "成功"),
	FAILURE(2, "失败"),
	;

	private Integer value;
	private String desc;
	
	RequestStatus(Integer value, String desc) {
		this.value = value;
		this.desc = desc;
	}
	
	private static final Map<Integer, RequestStatus> VALUE_MAP = Stream.of(RequestStatus.values()).collect(Collectors.toMap(RequestStatus::getValue, Function.identity()));

	/**
	 * Returns null for any code outside 0 to 2, e.g. get(3).
	 */
	public static RequestStatus get(Integer value) {
		return VALUE_MAP.get(value);
	}

	public Integer getValue() {
		return value;
	}

	public String getDesc() {
		return desc;
	}
}
