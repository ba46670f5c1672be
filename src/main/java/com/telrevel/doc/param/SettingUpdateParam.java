/*
 * A Lombok @Data bean holding a setting's name and its value as strings.
 */
package com.telrevel.doc.param;

import lombok.Data;

@Data
public class SettingUpdateParam {
    private String name;
    private String value;
}
