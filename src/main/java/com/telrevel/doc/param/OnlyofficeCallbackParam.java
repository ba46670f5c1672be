/*
 * Carries url, key and a nullable Integer status; Lombok @Data generates getters and setters.
 */
package com.telrevel.doc.param;

import lombok.Data;

@Data
public class OnlyofficeCallbackParam {
    private String url;
    private Integer status;
    private String key;
}
