package com.telrevel.doc.api.vo;

import lombok.Data;

import java.io.Serializable;

/**
 * Holds the status of a paid-reading order and, once it is paid, the bought password.
 */
@Data
public class PaymentStatusVo implements Serializable {
	private Integer orderStatus;
	private String password;
}
