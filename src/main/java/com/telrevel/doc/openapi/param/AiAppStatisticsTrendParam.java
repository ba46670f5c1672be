/*
 * Holds an app id and two date strings; Lombok generates the accessors.
 */
package com.telrevel.doc.openapi.param;

import lombok.Data;

@Data
public class AiAppStatisticsTrendParam {
	private Long aiAppId;
	private String startDt;
	private String endDt;
}
