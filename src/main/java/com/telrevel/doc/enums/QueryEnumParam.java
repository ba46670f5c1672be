/*
 * Holds a code and description pair; Lombok generates the accessors, and chained setters that
 * return this let of build an instance in one expression.
 */
package com.telrevel.doc.enums;

import lombok.Data;
import lombok.experimental.Accessors;

@Data
@Accessors(chain = true)
public class QueryEnumParam {
    private String code;
    private String desc;

    public static QueryEnumParam of(String code, String desc) {
        return  (new QueryEnumParam()).setCode(code).setDesc(desc);
    }
}
