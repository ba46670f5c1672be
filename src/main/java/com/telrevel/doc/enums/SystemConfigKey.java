/*
 * Enumerates the keys of system configuration entries, each pairing a snake_case key string with a
 * Chinese description, and maps key strings back to constants through a table built once when the
 * enum loads. Callers must handle null, because get returns it for any key not listed.
 */
package com.telrevel.doc.enums;

import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * 系统配置名称配置
 */
public enum SystemConfigKey {
	SYSTEM_VERSION("system_version", "系统当前的版本号"),
	SYSTEM_AUTH_CODE("system_auth_code", "系统授权码"),
	SYSTEM_SETTING("system_setting", "系统常用配置项"),
	AI_SETTING("ai_setting", "AI配置"),
	SYSTEM_PAYMENT_CODE("system_payment_code", "系统支付授权码"),
	SYSTEM_REGISTER_CONFIG("system_register_config", "系统注册配置"),
	ATTACH_MENU_CONFIG("attach_menu_config", "附加菜单配置"),
	DAY_WORKER_SCHEDULER("day_worker_scheduler", "每日任务执行机器"),
	WIKI_FILE_STORAGE_CONFIG("wiki_file_storage_config", "文件存储配置"),
	WIKI_ALIYUN_OSS_CONFIG("wiki_aliyun_oss_config", "阿里云OSS对象存储配置"),
	WIKI_TENCENT_COS_CONFIG("wiki_tencent_cos_config", "腾讯云COS对象存储配置"),
	WIKI_HUAWEI_OBS_CONFIG("wiki_huawei_obs_config", "华为云OBS对象存储配置"),
	WIKI_S3_OBJECT_CONFIG("wiki_s3_object_config", "S3协议对象存储配置"),
	SSO_LOGIN_CONFIG("sso_login_config", "http方式接入内部登录系统的配置"),
	SSO_HTTP_LOGIN_CONFIG("sso_http_login_config", "http方式接入内部登录系统的配置"),
	SSO_WEBSITE_LOGIN_CONFIG("sso_website_login_config", "网站统一登录页面方式接入"),
	SYNC_THIRD_PARTY_CONFIG("sync_third_party_config", "同步外部组织架构配置"),
	WIKI_SETTING("wiki_setting", "wiki常用配置项"),
	;
	
	private String key;
	private String desc;
	
	SystemConfigKey(String key, String desc) {
		this.key = key;
		this.desc = desc;
	}
	
	/**
	 * Each key must stay unique, because Collectors.toMap throws an IllegalStateException on a
	 * duplicate and that would abort loading this enum. Descriptions may repeat, as
	 * SSO_LOGIN_CONFIG and SSO_HTTP_LOGIN_CONFIG show.
	 */
	private static final Map<String, SystemConfigKey> VALUE_MAP = Stream.of(SystemConfigKey.values())
			.collect(Collectors.toMap(SystemConfigKey::getKey, Function.identity()));
	
	/**
	 * The match is exact and case-sensitive, so "wiki_setting" yields WIKI_SETTING and
	 * "WIKI_SETTING" yields null.
	 */
	public static SystemConfigKey get(String code) {
		return SystemConfigKey.VALUE_MAP.get(code);
	}

	public String getKey() {
		return key;
	}

	public String getDesc() {
		return desc;
	}

}
