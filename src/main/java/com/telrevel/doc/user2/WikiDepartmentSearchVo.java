/*
 * Pairs a department id with its name, and @Data adds no no-arg constructor here.
 */
package com.telrevel.doc.user2;

import lombok.Data;

@Data
public class WikiDepartmentSearchVo {
	private Long id;
	private String departmentName;

	public WikiDepartmentSearchVo(Long id, String departmentName) {
		this.id = id;
		this.departmentName = departmentName;
	}
}
