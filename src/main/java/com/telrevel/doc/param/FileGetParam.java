/*
 * Lombok holder of a file uuid and an optional token.
 */
package com.telrevel.doc.param;

import lombok.Data;

/**
 * <p>
 * Description: 文件查看
 * </p>
 *
 */
@Data
public class FileGetParam {
	private String uuid;
	private String token;
	
	/**
	 * This is kept explicitly because declaring the uuid constructor removes Java's implicit
	 * default constructor.
	 */
	public FileGetParam(){}
	public FileGetParam(String uuid){
		this.uuid = uuid;
	}
}
