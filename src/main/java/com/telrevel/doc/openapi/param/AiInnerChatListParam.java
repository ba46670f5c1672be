/*
 * Holds space identifiers, an integration value and a Date time range; Lombok generates the
 * accessors.
 */
package com.telrevel.doc.openapi.param;

import java.util.Date;

import lombok.Data;

@Data
public class AiInnerChatListParam {
	private String spaceType;
	private Long spaceId;
	private String integrateUuid;
	private Date startTime;
	private Date endTime;
	private String spaceUuid;
}
