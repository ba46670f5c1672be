/*
 * Holds the parameters of an app chat request: the app id, the question, the caller token and key,
 * the stream flag and an earlier chat id. Lombok generates accessors and equality that includes
 * the parent's fields.
 */
package com.telrevel.doc.ai.chat2;

import com.telrevel.doc.openapi.param.OpenQueryParam;
import lombok.Data;
import lombok.EqualsAndHashCode;

@Data
@EqualsAndHashCode(callSuper = true)
public class AiAppChatStreamParam extends OpenQueryParam {
    /**
     * 目前是id
     */
    private Long appId;
    //问题
    private String question;
    private String token;
    private String userUniqueKey;
    //是否流式输出
    private boolean streamOutput;
    //历史chat id
    private Long aiAppChatId;

}
