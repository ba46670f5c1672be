/*
 * Bundles a source id and type with a ware name and the share price, visit, use-count and expiry
 * values.
 */
package com.telrevel.doc.api.vo;

import lombok.Data;

import java.io.Serializable;

@Data
public class PaymentInfoVo implements Serializable {
	private Long sourceId;
	private Integer sourceType;
	private String wareName;
	private Long sharePrice;
	private Integer shareSingleVisit;
	private Integer shareAllowUseNum;
	private Integer shareExpiryDay;
}
