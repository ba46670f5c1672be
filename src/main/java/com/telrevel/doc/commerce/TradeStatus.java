/*
 * Payment trade states carrying only a description; OrderStatus.fromTradeStatus turns each of the
 * four into the OrderStatus constant of the same name.
 */
package com.telrevel.doc.commerce;

/**
 * 交易状态枚举类
 */
public enum TradeStatus {
	/**
	 * 交易创建，等待买家付款
	 */
	WAIT_BUYER_PAY("交易创建，等待买家付款")
	,
	/**
	 * 交易支付成功
	 */
	TRADE_SUCCESS("交易支付成功")
	,
	/**
	 * 未付款交易超时关闭，或支付完成后全额退款
	 */
	TRADE_CLOSED("未付款交易超时关闭，或支付完成后全额退款")
	,
	/**
	 * 交易结束，不可退款
	 */
	TRADE_FINISHED("交易结束，不可退款")
	,
	;

	public static TradeStatus[] getAll(){
		return values().clone();
	}

	public static TradeStatus fromName(String name) {
		return Enum.valueOf(TradeStatus.class, name);
	}

	private String desc;

	/**
	 * The argument is stored as the description, not as a code.
	 */
	private TradeStatus(String Code) {
		this.desc = Code;
	}

	public String getDesc() {
		return desc;
	}
}
