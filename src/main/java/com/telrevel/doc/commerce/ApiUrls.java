package com.telrevel.doc.commerce;

/**
 * 接口URL，用于获取付费授权信息
 */
public class ApiUrls {
	/**
	 * 创建订单
	 */
	public static final String CREATE_ORDER_URL = "https://vendor.example/doc-wiki/open-api/payment/createOrder";
	/**
	 * 获取订单状态
	 */
	public static final String ORDER_STATUS_URL = "https://vendor.example/doc-wiki/open-api/payment/orderStatus";
	/**
	 * 验证授权信息码
	 */
	public static final String VALIDATE_AUTH_CODE_URL = "https://vendor.example/doc-wiki/open-api/payment/validateAuthCode";
	/**
	 * 检查升级
	 */
	public static final String CHECK_UPGRADE_URL = "https://vendor.example/open-api/system/checkUpgrade";
}
