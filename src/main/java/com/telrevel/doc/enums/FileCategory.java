/*
 * Lists categories of stored files, each with a numeric code, a path segment and a description;
 * unlike the other enums in this package it offers no lookup from code back to constant.
 */
package com.telrevel.doc.enums;

public enum FileCategory {
	// 1:页面的附件、图片等 2:空间的图片，LOGO 3:空间组的图片，LOGO 4:空间整合的文集图片
	PAGE_FILES(1, "/pageFiles", "页面的附件、图片等"),
	SPACE_FILES(2, "/spaceFiles", "空间的图片，LOGO"),
	SPACE_GROUP_FILES(3, "/spaceGroupFiles", "空间组的图片，LOGO"),
	INTEGRATE_FILES(4, "/integrateFiles", "空间整合的文集图片"),
	USER_AVATAR_FILES(5, "/userAvatarFiles", "用户头像图片"),
	ATTACH_MENU_FILES(6, "/attachMenuFiles", "附加菜单图片"),
	SYSTEM_FILES(7, "/systemFiles", "系统相关图片"),
	AI_APP_FILES(8, "/aiAppFiles", "ai应用的图片"),
	SPACE_BACKGROUND_FILES(9, "/spaceBackgroundFiles", "空间背景图模板"),
	;
	
	private Integer value;
	/**
	 * Each path starts with a slash and names its category, e.g. code 5 pairs with
	 * /userAvatarFiles.
	 */
	private String path;
	private String desc;

	FileCategory(Integer value, String path, String desc) {
		this.value = value;
		this.path = path;
		this.desc = desc;
	}

	public Integer getValue() {
		return value;
	}

	public String getPath() {
		return path;
	}

	public String getDesc() {
		return desc;
	}
}
