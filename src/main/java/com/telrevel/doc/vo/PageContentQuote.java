/*
 * Serializable pair that identifies a quoted page by its space id and page id.
 */
package com.telrevel.doc.vo;

import lombok.Data;

import java.io.Serializable;

@Data
public class PageContentQuote implements Serializable {
    private Long spaceId;
    private Long pageId;

    @Override
    public String toString() {
        return "PageContentQuoteVo(spaceId=" + getSpaceId() + ", pageId=" + getPageId() + ")";
    }
}
