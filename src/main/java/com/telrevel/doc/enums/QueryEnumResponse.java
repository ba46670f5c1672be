/*
 * Holds a code and description pair; of relies on Lombok's chained setters returning this to build
 * and fill an instance in one expression.
 */
package com.telrevel.doc.enums;

import lombok.Data;
import lombok.experimental.Accessors;

@Data
@Accessors(chain = true)
public class QueryEnumResponse {
    private String code;
    private String desc;

    public static QueryEnumResponse of(String code, String desc) {
        return (new QueryEnumResponse()).setCode(code).setDesc(desc);
    }
}
