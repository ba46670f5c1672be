/*
 * Lists the third-party platform kinds, each with a lowercase code string and a Chinese display
 * name, plus a code-keyed map built once when the enum loads.
 */
package com.telrevel.doc.enums;

import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * 第三方类型
 */
public enum ThirdPartyType {
	WECHAT_WORK("wechat_work", "企业微信"),
	FEISHU("feishu", "飞书"),
	DINGDING("dingding", "钉钉"),
	OTHER("other", "其他"),
	;
	
	private String value;
	private String desc;
	
	ThirdPartyType(String value, String desc) {
		this.value = value;
		this.desc = desc;
	}
	
	/**
	 * Codes must stay distinct, because a duplicate makes toMap throw during class initialization.
	 */
	private static final Map<String, ThirdPartyType> VALUE_MAP = Stream.of(ThirdPartyType.values())
			.collect(Collectors.toMap(ThirdPartyType::getValue, Function.identity()));

	public static ThirdPartyType get(Integer value) {
		return ThirdPartyType.VALUE_MAP.get(value);
	}

	public String getDesc() {
		return desc;
	}

	public String getValue() {
		return value;
	}

}
