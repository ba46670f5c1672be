package com.telrevel.doc.sheet.model;

import lombok.Data;

/**
 * Cell padding: top, bottom, left, right.
 */
@Data
public class PaddingData {
	private Integer t;
	private Integer b;
	private Integer l;
	private Integer r;
}
