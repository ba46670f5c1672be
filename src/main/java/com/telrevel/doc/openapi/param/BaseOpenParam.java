package com.telrevel.doc.openapi.param;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * 开放接口参数基类
 */
@Data
@EqualsAndHashCode(callSuper = true)
public class BaseOpenParam extends OpenQueryParam {
}
