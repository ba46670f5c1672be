/*
 * A Lombok @Data bean pairing a pageIds string with a Long space id.
 */
package com.telrevel.doc.param;

import lombok.Data;

@Data
public class RecycleDeletePageParam {
    private String pageIds;
    private Long spaceId;
}
