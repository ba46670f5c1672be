/*
 * Holds a nullable Integer open status and an auth code, with Lombok-generated accessors.
 */
package com.telrevel.doc.config2;

import lombok.Data;

@Data
public class PaymentAuthProperties {

	/**
	 * 开启状态
	 */
	private Integer openStatus;

	/**
	 * 授权码
	 */
	private String authCode;

}
