/*
 * A Lombok @Data bean pairing a Long id with an Integer newIndex.
 */
package com.telrevel.doc.param;

import lombok.Data;

@Data
public class SpaceGroupMoveParam {
    private Long id;
    private Integer newIndex;
}
