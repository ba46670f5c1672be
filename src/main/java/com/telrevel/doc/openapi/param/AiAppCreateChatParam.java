/*
 * Carries app, user and chat identifiers plus the question text; equals and hashCode ignore fields
 * inherited from OpenQueryParam.
 */
package com.telrevel.doc.openapi.param;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * AI应用增加聊天
 */
@EqualsAndHashCode(callSuper = false)
@Data
public class AiAppCreateChatParam extends OpenQueryParam {
	private String appUuid;
	private String userUuid;
	private String chatUuid;
	private String userQuestion;
}
