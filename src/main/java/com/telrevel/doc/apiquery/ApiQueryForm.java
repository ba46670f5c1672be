/*
 * One name and value entry of a request parameter list, with fileIndex marking a file's position.
 */
package com.telrevel.doc.apiquery;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

@Data
@EqualsAndHashCode
@ToString
public class ApiQueryForm {
    // 名称
    private String code;
    // 值
    private String value;
    // 文件位置
    private Integer fileIndex;
}
