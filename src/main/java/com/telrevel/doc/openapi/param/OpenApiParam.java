/*
 * Wraps a single payload of any type in its data field.
 */
package com.telrevel.doc.openapi.param;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

@Data
@EqualsAndHashCode
@ToString
public class OpenApiParam<T> {

    private T data;
}
