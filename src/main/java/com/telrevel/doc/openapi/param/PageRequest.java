/*
 * Paging input that toPage turns into a MyBatis-Plus Page, while offset is held but not passed on.
 */
package com.telrevel.doc.openapi.param;

import com.baomidou.mybatisplus.extension.plugins.pagination.Page;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class PageRequest<T> {
	private Long pageNum;
	private Long pageSize;
	private Long offset;
	
	/**
	 * The true flag makes MyBatis-Plus run a count query for the total. A null pageNum or pageSize
	 * fails on unboxing, because Page takes primitive longs.
	 */
	public Page<T> toPage() {
		return new Page<>(pageNum, pageSize, true);
	}
	
	public PageRequest(Long pageNum, Long pageSize) {
		this.pageNum = pageNum;
		this.pageSize = pageSize;
	}
}
