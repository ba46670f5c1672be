/*
 * Adds space, user, chat and question fields plus page number and size to the fields inherited
 * from BaseParam; Lombok generates the accessors.
 */
package com.telrevel.doc.openapi.param;

import lombok.Data;

@Data
public class AiInnerChatParam extends BaseParam {
	private String spaceUuid;
	private Long spaceId;
	private String integrate;
	private String userUuid;
	private String chatUuid;
	private String userQuestion;
	private Long pageNum;
	private Long pageSize;
}
