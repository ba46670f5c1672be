/*
 * Carries one API query parameter's position, key, param and value fields.
 */
package com.telrevel.doc.flow.rule;

import lombok.Data;
import org.apache.commons.lang3.StringUtils;

@Data
public class ApiQueryParam {
	private String position;
	private String key;
	private String param;
	private String value;
	
	/**
	 * Returns param unless it is blank, then falls back to key.
	 */
	public String getParamName(){
		return (String) StringUtils.defaultIfBlank(this.param,this.key);
	}

}
