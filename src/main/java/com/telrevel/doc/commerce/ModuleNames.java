/*
 * Code strings for the five permission-guarded modules; each value matches an authCode entry in
 * PermissionCode.
 */
package com.telrevel.doc.commerce;

/**
 * 模块权限code常量
 */
public class ModuleNames {
	public static final String SYSTEM_MANAGE = "SYSTEM_MANAGE";
	public static final String WIKI_CREATE_SPACE = "WIKI_CREATE_SPACE";
	public static final String INTEGRATE_MANAGE = "INTEGRATE_MANAGE";
	public static final String AI_APP_MANAGE = "AI_APP_MANAGE";
	public static final String USER_MANAGE = "USER_MANAGE";
}
