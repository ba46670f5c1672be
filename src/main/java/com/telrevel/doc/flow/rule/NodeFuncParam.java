/*
 * Describes one function parameter; required defaults to false when unset.
 */
package com.telrevel.doc.flow.rule;

import lombok.Data;

@Data
public class NodeFuncParam {
	private String name;
	private String type;
	private boolean required;
	private String value;
}
