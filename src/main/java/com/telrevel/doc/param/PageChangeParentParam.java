/*
 * Holds a page id, parent id, beforeSeq and afterSeq values, a space id and a version; Lombok
 * supplies accessors.
 */
package com.telrevel.doc.param;

import lombok.Data;

@Data
public class PageChangeParentParam {
    private Long id;
    private Long parentId;
    private Integer beforeSeq;
    private Integer afterSeq;
    private Long spaceId;
    private Long version;
}
