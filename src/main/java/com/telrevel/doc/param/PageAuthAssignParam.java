/*
 * Pairs a page id with authList, which is kept as one String; Lombok generates the accessors.
 */
package com.telrevel.doc.param;

import lombok.Data;

@Data
public class PageAuthAssignParam {
    private Long pageId;
    private String authList;
}
