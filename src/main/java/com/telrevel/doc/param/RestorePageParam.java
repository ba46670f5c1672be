/*
 * A Lombok @Data bean whose only field, pageIds, is a single String.
 */
package com.telrevel.doc.param;

import lombok.Data;

@Data
public class RestorePageParam {
    private String pageIds;
}
