/*
 * Bundles userUuid, space, integrate, version, pageUuid and password; Lombok @Data generates
 * getters, setters, equals and hashCode.
 */
package com.telrevel.doc.param;

import lombok.Data;

@Data
public class OpenPageDetailParam {
    private String userUuid;
    private String space;
    private String integrate;
    private Long version;
    private String pageUuid;
    private String password;
    /**
     * Space and page appear both as the String fields above and as these Long ids.
     */
    private Long spaceId;
    private Long pageId;
}
