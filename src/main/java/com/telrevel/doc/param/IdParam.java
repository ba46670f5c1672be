/*
 * Wraps a single Long id; the hand-written accessors match what @Data would generate.
 */
package com.telrevel.doc.param;

import lombok.Data;

@Data
public class IdParam {
	
	private Long id;

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}
}
