/*
 * Pairs each module code with an AUTH_-prefixed permission string, with lookup by the first string
 * through a map built once when the class loads.
 */
package com.telrevel.doc.commerce;

import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * 权限code枚举类
 */
public enum PermissionCode {
	SYSTEM_MANAGE("SYSTEM_MANAGE", "AUTH_SYSTEM_MANAGE")
	,
	WIKI_CREATE_SPACE("WIKI_CREATE_SPACE", "AUTH_WIKI_CREATE_SPACE")
	,
	INTEGRATE_MANAGE("INTEGRATE_MANAGE", "AUTH_INTEGRATE_MANAGE")
	,
	AI_APP_MANAGE("AI_APP_MANAGE", "AUTH_AI_APP_MANAGE")
	,
	USER_MANAGE("USER_MANAGE", "AUTH_USER_MANAGE")
	,
	;

	public static PermissionCode[] getAll(){
		return values().clone();
	}

	public static PermissionCode fromName(String name) {
		return Enum.valueOf(PermissionCode.class, name);
	}

	private String authCode;
	private String permissionCode;

	/**
	 * Built after the constants exist; a repeated authCode would make toMap throw
	 * IllegalStateException and fail class initialisation.
	 */
	private static final Map<String, PermissionCode> BY_AUTH_CODE =
			Stream.of(getAll()).collect(Collectors.toMap(PermissionCode::getAuthCode, Function.identity()));

	private PermissionCode(String authCode, String permissionCode) {
		this.authCode = authCode;
		this.permissionCode = permissionCode;
	}

	/**
	 * Keyed by the first constructor argument, so fromAuthCode("SYSTEM_MANAGE") returns
	 * SYSTEM_MANAGE while "AUTH_SYSTEM_MANAGE" returns null.
	 */
	public static PermissionCode fromAuthCode(String authCode) {
		return BY_AUTH_CODE.get(authCode);
	}

	public String getAuthCode() {
		return authCode;
	}

	public String getPermissionCode() {
		return permissionCode;
	}
}
