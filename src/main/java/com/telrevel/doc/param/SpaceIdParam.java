/*
 * A Lombok @Data bean carrying a single Long space id.
 */
package com.telrevel.doc.param;

import lombok.Data;

@Data
public class SpaceIdParam {
    private Long spaceId;
}
