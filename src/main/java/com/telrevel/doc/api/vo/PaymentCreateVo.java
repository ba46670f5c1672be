/*
 * Carries an order number and a payment form as two strings.
 */
package com.telrevel.doc.api.vo;

import lombok.Data;

import java.io.Serializable;

@Data
public class PaymentCreateVo implements Serializable {
	private String orderNo;
	private String paymentForm;
}
