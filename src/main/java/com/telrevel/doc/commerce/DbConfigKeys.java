package com.telrevel.doc.commerce;

/**
 * 数据库配置Key
 */
public class DbConfigKeys {
	/**
	 * 掩码显示的常量值
	 */
	public static final String MASK_VALUE = "*****";

	/**
	 * 数据库名称的配置项key
	 */
	public static final String DB_NAME_KEY = "dbName";
}
