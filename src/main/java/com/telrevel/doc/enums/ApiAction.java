/*
 * Names each API action with a short value string and a human-readable label, and finds a constant
 * again from its label. The lookup map is built once when the enum class is initialized and is
 * keyed by label, not by value. Callers of get must therefore pass the label text; a value string
 * such as login finds nothing and yields null.
 */
package com.telrevel.doc.enums;

import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * 动作名称
 */
public enum ApiAction {
	LOGIN("login", "账号登录"),
	SEARCH_USER("searchUser", "用户搜索"),
	USER_ADD_DEPT("userAddDept", "用户加入部门"),
	USER_REMOVE_DEPT("userRemoveDept", "用户移出部门"),
	DEPT_LIST("deptList", "部门列表"),

	AI_CHATS_SYNC("aiChatsSync", "AI同步问答"),
	AI_CHATS_STREAM("aiChatsStream", "AI流式问答"),
	AI_APP_DETAIL("aiAppDetail", "AI应用详情"),
	AI_APP_CHAT_LIST("aiAppChatList", "AI应用问答列表"),
	AI_APP_CHAT_MSG_LIST("aiAppChatMsgList", "AI应用对话记录"),
	AI_APP_CREATE_CHAT("aiAppCreateChat", "AI应用创建问答"),
	
	SPACE_UPDATE("spaceUpdate", "空间新增或修改"),
	SPACE_LIST("spaceList", "空间列表"),
	SPACE_CREATE_VERSION("spaceCreateVersion", "空间发版"),
	SPACE_GROUP_UPDATE("spaceGroupUpdate", "空间分组新增或修改"),
	SPACE_GROUP_LIST("spaceGroupList", "空间分组列表"),
	SPACE_AUTH_LIST("spaceAuthList", "空间已授权列表"),
	SPACE_ADD_AUTH("spaceAddAuth", "空间授权"),
	SPACE_ADD_PAGE_AUTH("spaceAddPageAuth", "空间页面授权"),
	
	PAGE_CREATE("pageCreate", "文档新增或修改"),
	PAGE_UPLOAD("pageUpload", "上传文档"),
	PAGE_DETAIL("pageDetail", "文档详情"),
	PAGE_DELETE("pageDelete", "删除文档"),
	PAGE_RELEASE("pageRelease", "发布文档"),
	PAGE_SHARE("pageShare", "文档分享"),
	PAGE_LIST("pageList", "文档列表"),
	SPACE_DEL_AUTH("spaceDelAuth", "删除空间授权"),
	SPACE_DEL_PAGE_AUTH("spaceDelPageAuth", "删除页面授权"),

	DEPT_UPDATE("deptUpdate", "更新部门"),
	DEPT_DELETE("deptDelete", "删除部门"),
	DEPT_MOVE("deptMove", "移动部门"),
	UPDATE_USER("updateUser", "创建或修改用户"),
	;

	private String label;
	private String value;
	
	/**
	 * Arguments arrive as value then label, the reverse of the field declaration order above, so a
	 * new constant must list its value string first.
	 */
	ApiAction(String value, String label) {
		this.value = value;
		this.label = label;
	}
	
	/**
	 * Collectors.toMap throws IllegalStateException on a duplicate key, so two constants sharing a
	 * label would make class initialization fail; labels must stay unique.
	 */
	private static final Map<String, ApiAction> VALUE_MAP = Stream.of(ApiAction.values()).collect(Collectors.toMap(ApiAction::getLabel, Function.identity()));

	/**
	 * Returns the constant whose label equals code, or null when no label matches.
	 */
	public static ApiAction get(String code) {
		return VALUE_MAP.get(code);
	}

	public String getLabel() {
		return label;
	}

	public String getValue() {
		return value;
	}
}
