/*
 * Reduces a WikiApiService to its id and service name.
 */
package com.telrevel.doc.api.vo;

import com.telrevel.doc.data.repository.manage.entity.WikiApiService;
import lombok.EqualsAndHashCode;
import lombok.ToString;

@EqualsAndHashCode
@ToString
public class ApiServiceVo {
	private Long id;
	private String name;
	
	/**
	 * This is the only constructor, so every instance needs a source entity, and a null argument
	 * throws NullPointerException at the first getter call.
	 */
	public ApiServiceVo(WikiApiService wikiApiService) {
		this.id = wikiApiService.getId();
		this.name = wikiApiService.getServiceName();
	}
	
	public Long getId() {
		return id;
	}
	
	public String getName() {
		return name;
	}
	
	public void setId(Long id) {
		this.id = id;
	}
	
	public void setName(String name) {
		this.name = name;
	}
}
