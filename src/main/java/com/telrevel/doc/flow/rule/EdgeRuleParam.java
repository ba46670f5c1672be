/*
 * Holds one edge condition as param, rule and value strings.
 */
package com.telrevel.doc.flow.rule;

import lombok.Data;

@Data
public class EdgeRuleParam {
	
	private String param;
	private String rule;
	private String value;
	
}
