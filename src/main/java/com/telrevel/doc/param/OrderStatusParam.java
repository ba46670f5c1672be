/*
 * Holds an order number and an Integer force value, both nullable, with Lombok-generated
 * accessors.
 */
package com.telrevel.doc.param;

import lombok.Data;

@Data
public class OrderStatusParam {
    private String orderNo;
    private Integer force;
}
