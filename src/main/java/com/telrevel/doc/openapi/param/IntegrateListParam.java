package com.telrevel.doc.openapi.param;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

/**
 * @Description : 对外集成列表查询参数
 */
@Data
@EqualsAndHashCode
@ToString
public class IntegrateListParam {

    /**
     * 集成名称
     */
    private String integrateName;

    /**
     * 集成状态[0=草稿 1=已发布]
     */
    private Integer integrateStatus;

    /**
     * 是否为我负责的
     */
    private boolean myCharge;
}
