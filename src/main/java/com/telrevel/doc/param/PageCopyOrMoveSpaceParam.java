/*
 * Holds page, space and parent ids plus an Integer copyType; Lombok @Data generates the accessors.
 */
package com.telrevel.doc.param;

import lombok.Data;

@Data
public class PageCopyOrMoveSpaceParam {
    private Long pageId;
    private Long spaceId;
    private Long parentId;
    private Integer copyType;
}
