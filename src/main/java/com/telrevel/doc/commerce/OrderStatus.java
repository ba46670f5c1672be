/*
 * Order states with numeric codes and Chinese descriptions, filled from TradeStatus by
 * fromTradeStatus and checked by stored code in isPaid.
 */
package com.telrevel.doc.commerce;

import java.util.Objects;

/**
 * 订单状态枚举类
 */
public enum OrderStatus {
	/**
	 * 交易创建，等待买家付款
	 */
	WAIT_BUYER_PAY(1, "交易创建，等待买家付款")
	,
	/**
	 * 交易支付成功
	 */
	TRADE_SUCCESS(2, "交易支付成功")
	,
	/**
	 * 交易结束，不可退款
	 */
	TRADE_FINISHED(3, "交易结束，不可退款")
	,
	/**
	 * 未付款交易超时关闭，或支付完成后全额退款
	 */
	TRADE_CLOSED(4, "未付款交易超时关闭，或支付完成后全额退款")
	,
	;
	
	public static OrderStatus[] getAll(){
		// Clones so callers cannot reorder the shared array returned by values().
		return values().clone();
	}

	/**
	 * Enum.valueOf throws IllegalArgumentException for an unknown name and NullPointerException
	 * for null.
	 */
	public static OrderStatus fromName(String name) {
		return Enum.valueOf(OrderStatus.class, name);
	}
	
	private int code;
	private String desc;
	
	private OrderStatus(int code, String desc) {
		this.code = code;
		this.desc = desc;
	}

	public String getDesc() {
		return desc;
	}

	public int getCode() {
		return code;
	}

	/**
	 * 交易状态与订单的状态转换
	 * @param tradeStatus
	 * @return
	 */
	public static OrderStatus fromTradeStatus(TradeStatus tradeStatus) {
		if (tradeStatus == null) {
			return null;
		}
		// Mapping goes by identity constant by constant, not by ordinal, since the two enums
		// declare CLOSED and FINISHED in opposite order.
		if (tradeStatus == TradeStatus.WAIT_BUYER_PAY) {
			return WAIT_BUYER_PAY;
		}
		if (tradeStatus == TradeStatus.TRADE_SUCCESS) {
			return TRADE_SUCCESS;
		}
		if (tradeStatus == TradeStatus.TRADE_CLOSED) {
			return TRADE_CLOSED;
		}
		if (tradeStatus == TradeStatus.TRADE_FINISHED) {
			return TRADE_FINISHED;
		}
		return null;
	}

	/**
	 * 是否为支付成功的状态
	 * @param orderStatus
	 * @return
	 */
	public static boolean isPaid(Integer orderStatus) {
		if (orderStatus == null) {
			return false;
		}
		// Only codes 2 and 3 count as paid; for example 1 (waiting) or 4 (closed) returns false.
		return Objects.equals(orderStatus, TRADE_SUCCESS.getCode())
				|| Objects.equals(orderStatus, TRADE_FINISHED.getCode());
	}
}
