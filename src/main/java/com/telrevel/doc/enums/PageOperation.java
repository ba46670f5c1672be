/*
 * Maps page operations such as download, copy, single-page sharing and authorization to integer
 * codes 1 to 6, and resolves a constant from its code through a map built once at class
 * initialization.
 */
package com.telrevel.doc.enums;

import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * 文档操作  1:下载 2:复制文档 3:单页分享 4:取消单页分享 5:文档授权 6:删除文档授权
 */
public enum PageOperation {
	DOWNLOAD(1, "下载"),
	COPY_PAGE(2, "复制文档"),
	PAGE_SHARE(3, "单页分享"),
	PAGE_SHARE_DELETE(4, "取消单页分享"),
	PAGE_AUTH(5, "文档授权"),
	PAGE_AUTH_DELETE(6, "删除文档授权"),
	;

	private Integer value;
	private String desc;
	
	PageOperation(Integer value, String desc) {
		this.value = value;
		this.desc = desc;
	}
	
	private static final Map<Integer, PageOperation> VALUE_MAP = Stream.of(PageOperation.values()).collect(Collectors.toMap(PageOperation::getValue, Function.identity()));

	/**
	 * Keys are compared with Integer.equals, so get(3) returns PAGE_SHARE and get(7) returns null.
	 */
	public static PageOperation get(Integer value) {
		return VALUE_MAP.get(value);
	}

	public Integer getValue() {
		return value;
	}

	public String getDesc() {
		return desc;
	}
}
