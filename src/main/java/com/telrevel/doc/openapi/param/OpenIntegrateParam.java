package com.telrevel.doc.openapi.param;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

/**
 * @Description : OpenIntegrateParam
 */
@Data
@EqualsAndHashCode
@ToString
public class OpenIntegrateParam {

    /**
     * 对接参数
     */
    private String integrate;

    /**
     * 发布版本
     */
    private Long version;
}
