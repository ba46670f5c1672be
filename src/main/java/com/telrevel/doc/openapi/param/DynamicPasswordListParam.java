package com.telrevel.doc.openapi.param;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

/**
 * 动态密码列表入参
 */
@EqualsAndHashCode(callSuper = false)
@Data
@ToString
public class DynamicPasswordListParam extends PageSortParam {
    /**
     * 是否来自支付
     */
    private Integer fromPayment;

    /**
     * 所属系统表id
     */
    private Long sourceId;

    /**
     * 所属系统
     */
    private Integer sourceType;

    /**
     * 标题
     */
    private String keywords;

    /**
     * 订单状态[PAYMENT_SUCCEED 已付款 WAITING_FOR_PAYMENT 未付款 REFUND 退款]
     */
    private String orderStatus;
}
