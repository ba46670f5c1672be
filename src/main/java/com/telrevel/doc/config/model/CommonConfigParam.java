/*
 * Carries one configuration entry as a code paired with its string value.
 */
package com.telrevel.doc.config.model;

import lombok.Data;

@Data
public class CommonConfigParam {
    private String code;
    private String value;
}
