/*
 * A Lombok @Data bean with space and integrate strings plus a Long version.
 */
package com.telrevel.doc.param;

import lombok.Data;

@Data
public class SharePageListParam {
    private String space;
    private String integrate;
    private Long version;
}
