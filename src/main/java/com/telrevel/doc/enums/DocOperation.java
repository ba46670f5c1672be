/*
 * Lists the document operation kinds, each pairing a lowercase code string with a Chinese label,
 * and indexes them by that code in a map built once when the enum loads.
 */
package com.telrevel.doc.enums;

import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * 文档操作类型
 */
public enum DocOperation {
	CREATE("create", "文档新建"),//新建文档
	UPDATE("update", "文档更新"),//文档更新
	DELETE("delete", "文档删除"),//删除文档
	PUBLISH("publish", "文档发布"),//发布文档
	COMMENT("comment", "文档评论"),//评论文档
	;
	
	private String value;
	private String desc;
	
	DocOperation(String value, String desc) {
		this.value = value;
		this.desc = desc;
	}
	
	/**
	 * Codes must stay distinct, because Collectors.toMap throws on a duplicate key and that would
	 * stop the enum from initializing.
	 */
	private static final Map<String, DocOperation> VALUE_MAP = Stream.of(DocOperation.values())
			.collect(Collectors.toMap(DocOperation::getValue, Function.identity()));
	
	public static DocOperation get(Integer value) {
		return DocOperation.VALUE_MAP.get(value);
	}

	public String getDesc() {
		return desc;
	}

	public String getValue() {
		return value;
	}
	
}
