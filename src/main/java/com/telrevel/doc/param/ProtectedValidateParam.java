/*
 * A Lombok @Data bean bundling a page id, password, key, integrateUuid and version.
 */
package com.telrevel.doc.param;

import lombok.Data;

@Data
public class ProtectedValidateParam {
    private Long pageId;
    private String password;
    private String key;
    private String integrateUuid;
    private Long version;
}
