/*
 * Plain data holder: an app ID, question text and a start-to-end time window.
 */
package com.telrevel.doc.openapi.param;

import lombok.Data;

import java.util.Date;

@Data
public class AiAppChatListParam {
	private Long appId;
	private String question;
	private Date startTime;
	private Date endTime;
}
