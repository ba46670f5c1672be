/*
 * A Lombok @Data bean holding one source string, with generated accessors.
 */
package com.telrevel.doc.param;

import lombok.Data;

@Data
public class PlantumlParam {

    private String source;
}
