/*
 * Serializable Lombok holder of an order number and payment fields, with serialVersionUID fixed at
 * 1L.
 */
package com.telrevel.doc.param;

import java.io.Serializable;

import lombok.Data;

@Data
public class PaymentCreateResult implements Serializable {
	private static final long serialVersionUID = 1L;
	private String orderNo;
	private String warePassword;
	private String warePaymentInfo;
	private String paymentForm;
}
