/*
 * Plain Lombok data holder carrying a space id, a parent id and a file names string.
 */
package com.telrevel.doc.param;

import lombok.Data;

@Data
public class CheckNameRepeatParam {
	
	private Long spaceId;
	private Long parentId;
	private String fileNames;

}
