/*
 * A Lombok @Data bean pairing a space id with an authList held as one String.
 */
package com.telrevel.doc.param;

import lombok.Data;

@Data
public class SpaceAuthAssignParam {
    private Long spaceId;
    private String authList;
}
