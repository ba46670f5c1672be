/*
 * Pairs a page id with tag ids packed into one string.
 */
package com.telrevel.doc.data.repository.manage.param;

import lombok.Data;
import lombok.ToString;

@Data
@ToString
public class CreatePageTagParam {
    private Long pageId;
    private String tagIds;
}
