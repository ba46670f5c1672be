/*
 * Serializable Lombok holder of a space id plus page number and size.
 */
package com.telrevel.doc.param;

import java.io.Serializable;

import lombok.Data;

@Data
public class PageRecycleListParam implements Serializable {
    private Long spaceId;
	private Long pageNum;
	private Long pageSize;
}
