/*
 * Names the page statistics columns, each pairing a snake_case column name with a Chinese label,
 * and resolves a column name back to its constant through a map built once when the enum loads.
 */
package com.telrevel.doc.enums;

import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * 页面统计字段列
 */
public enum PageStatColumn {
	CREATE_PAGE_NUM("create_page_num", "创建页面数量"),
	UPDATE_PAGE_NUM("update_page_num", "修改页面数量"),
	VISIT_COUNT("visit_count", "访问次数"),
	ZAN_NUM("zan_num", "点赞数量"),
	FAVORITE_NUM("favorite_num", "收藏数量"),
	COMMENT_NUM("comment_num", "评论数量"),
	;
	
	private String column;
	private String desc;
	
	PageStatColumn(String column, String desc) {
		this.column = column;
		this.desc = desc;
	}
	
	private static final Map<String, PageStatColumn> VALUE_MAP = Stream.of(PageStatColumn.values())
			.collect(Collectors.toMap(PageStatColumn::getColumn, Function.identity()));
	
	/**
	 * The match is exact and case-sensitive: "visit_count" yields VISIT_COUNT, while "Visit_Count"
	 * or any unlisted name yields null.
	 */
	public static PageStatColumn get(String code) {
		return PageStatColumn.VALUE_MAP.get(code);
	}

	public String getColumn() {
		return column;
	}

	public String getDesc() {
		return desc;
	}

}
