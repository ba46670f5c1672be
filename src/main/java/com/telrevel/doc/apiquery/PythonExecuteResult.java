/*
 * Outcome of a Python run: returned data, printed output, message, code and elapsed time,
 * Serializable for Java serialization.
 */
package com.telrevel.doc.apiquery;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

import java.io.Serializable;

@Data
@EqualsAndHashCode
@ToString
public class PythonExecuteResult implements Serializable {
    private String data;
    private String output;
    private String msg;
    private Integer code;
    private Long useTime;
}
