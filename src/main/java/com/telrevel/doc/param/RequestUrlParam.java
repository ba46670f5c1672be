/*
 * A Lombok @Data bean holding a URL together with its charset and content type.
 */
package com.telrevel.doc.param;

import lombok.Data;

@Data
public class RequestUrlParam {
    private String url;
    private String charset;
    private String contentType;
}
