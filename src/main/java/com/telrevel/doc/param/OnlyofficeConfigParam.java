/*
 * Groups page id, version, mode, url, key, fileType and name as plain fields; Lombok @Data
 * supplies all accessors.
 */
package com.telrevel.doc.param;

import lombok.Data;

@Data
public class OnlyofficeConfigParam {
    private Long pageId;
    private Long version;
    private String mode;
    private String url;
    private String key;
    private String fileType;
    private String name;
}
