package com.telrevel.doc.openapi.param;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

/**
 * @Description : 部门移动
 */
@Data
@EqualsAndHashCode(callSuper = true)
@ToString
public class OpenDeptMoveParam extends OpenBaseParam {

    /**
     * 部门Id
     */
    private Long id;

    /**
     * 目标Id
     */
    private Long targetId;

    /**
     * 目标类型[0=根目录 1=部门 2=用户]
     */
    private Integer targetType;

}
