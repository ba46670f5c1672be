/*
 * Holds space, integrate and version values; Lombok @Data generates accessors, equals, hashCode
 * and toString.
 */
package com.telrevel.doc.param;

import lombok.Data;

@Data
public class IntegrateSpaceParam {
    private String space;
    private String integrate;
    private Long version;
}
