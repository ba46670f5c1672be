/*
 * Cache key names shared by callers. Names ending in an underscore are prefixes that callers
 * complete with their own suffix. Names without one are used whole as a single key.
 */
package com.telrevel.doc.util;

public class CacheKeys {

	/**
	 * Prefix; the full key is this text plus whatever the caller appends.
	 */
	public static final String WIKI_LOCK_PAGE = "WIKI_LOCK_PAGE_";
	
	public static final String LOGIN_USER_ID_TOKEN = "LOGIN_USER_ID_TOKEN_";
	
	public static final String DYNAMIC_PASSWORD_SINGLE = "DYNAMIC_PASSWORD_SINGLE_";
	
	/**
	 * No trailing underscore, so this one key is used as it stands.
	 */
	public static final String WIKI_CUSTOM_COMPONENTS = "WIKI_CUSTOM_COMPONENTS";
	
	public static final String SYSTEM_CONFIG = "SYSTEM_CONFIG_";
	
	public static final String AI_SPACE_SYNC_STATUS = "AI_SPACE_SYNC_STATUS_";
	
	/**
	 * Complete key, not a prefix, so all callers share the same list entry.
	 */
	public static final String AI_REQUEST_REPEAT_LIST = "AI_REQUEST_REPEAT_LIST";
	
	public static final String OPEN_REQUEST_REPEAT_LIST = "OPEN_REQUEST_REPEAT_LIST";
	
	/**
	 * The day, hour and minute prefixes are separate, so each gets its own key for the same
	 * suffix.
	 */
	public static final String AI_REQUEST_DAY_NUM = "AI_REQUEST_DAY_NUM_";

	public static final String AI_REQUEST_HOUR_NUM = "AI_REQUEST_HOUR_NUM_";
	
	public static final String AI_REQUEST_MINUTE_NUM = "AI_REQUEST_MINUTE_NUM_";
	
	public static final String SYNC_EXTERNAL_DEPT_STATUS = "SYNC_EXTERNAL_DEPT_STATUS";

	/**
	 * The lock and status names are distinct keys and do not collide.
	 */
	public static final String SYSTEM_UPGRADE_LOCK = "SYSTEM_UPGRADE_LOCK";

	public static final String SYSTEM_UPGRADE_STATUS = "SYSTEM_UPGRADE_STATUS";
	
	/**
	 * 登录私钥缓存
	 */
	public static final String LOGIN_PRIVATE_KEY = "LOGIN_PRIVATE_KEY_";
	
	/**
	 * 验证码缓存
	 */
	public static final String LOGIN_VERIFY_CODE = "LOGIN_VERIFY_CODE_";
	
	/**
	 * Both QYWX names are prefixes, so callers decide the suffix.
	 */
	public static final String QYWX_NEXT_CURSOR = "QYWX_NEXT_CURSOR_";
	
	public static final String QYWX_LAST_MSG_ID = "QYWX_LAST_MSG_ID_";

}
