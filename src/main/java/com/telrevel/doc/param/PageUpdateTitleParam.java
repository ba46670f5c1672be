/*
 * Lombok holder of a page id, new name, version and space id.
 */
package com.telrevel.doc.param;

import lombok.Data;

@Data
public class PageUpdateTitleParam {
	private Long id;
	private String name;
	private Long version;
	private Long spaceId;
}
