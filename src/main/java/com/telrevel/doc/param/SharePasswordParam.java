/*
 * A Lombok @Data bean holding visit URL, space, integrate and password strings.
 */
package com.telrevel.doc.param;

import lombok.Data;

@Data
public class SharePasswordParam {
    private String visitUrl;
    private String space;
    private String integrate;
    private String password;
}
