package com.telrevel.doc.param;

import lombok.Data;

/**
 * 页面复制参数
 */
@Data
public class PageCopyParam {
    /**
     * 源页面ID
     */
    private Long sourcePageId;
    /**
     * 目标父页面ID
     */
    private Long parentId;
    /**
     * 目标空间ID
     */
    private Long spaceId;
}
