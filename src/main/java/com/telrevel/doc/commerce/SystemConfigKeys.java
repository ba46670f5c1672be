package com.telrevel.doc.commerce;

/**
 * 系统配置Key
 **/
public class SystemConfigKeys {
	/**
	 * wiki仅显示收藏文档的配置项key
	 */
	public static final String WIKI_ONLY_SHOW_FAVORITE_KEY = "wiki_only_show_favorite";
	/**
	 * 登录需要修改密码的配置项key
	 */
	public static final String LOGIN_NEED_RESET_PASSWORD_KEY = "login_need_reset_password";
}
