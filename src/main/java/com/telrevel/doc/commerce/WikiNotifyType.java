/*
 * Wiki notification kinds, each with a numeric type, an ErrorMessage message key and a
 * description, found by type through a map built when the class loads.
 */
package com.telrevel.doc.commerce;

import com.telrevel.doc.enums.ErrorMessage;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
* wiki消息类型
 */
public enum WikiNotifyType {
	/**
	 * Types run 3, 4, then 6 through 13; 1, 2 and 5 match no constant.
	 */
	WIKI_PAGE_DELETE(3, ErrorMessage.MSG_PAGE_DELETE, "wiki文档删除")
	,
	WIKI_PAGE_UPDATE(4, ErrorMessage.MSG_PAGE_UPDATE, "wiki文档编辑")
	,
	WIKI_PAGE_COMMENT(6, ErrorMessage.MSG_PAGE_COMMENT, "wiki文档评论")
	,
	WIKI_PAGE_COMMENT_DEL(7, ErrorMessage.MSG_PAGE_COMMENT_DEL, "wiki文档删除评论")
	,
	WIKI_PAGE_UPLOAD(8, ErrorMessage.MSG_PAGE_UPLOAD, "wiki文档上传附件")
	,
	WIKI_PAGE_PARENT(9, ErrorMessage.MSG_PAGE_PARENT, "wiki文档修改了父级")
	,
	WIKI_PAGE_ZAN(10, ErrorMessage.MSG_PAGE_ZAN, "wiki文档点赞")
	,
	WIKI_PAGE_FILE_DEL(11, ErrorMessage.MSG_PAGE_FILE_DEL, "wiki文档附件删除")
	,
	WIKI_PAGE_ZAN_CANCEL(12, ErrorMessage.MSG_PAGE_ZAN_CANCEL, "wiki文档取消点赞")
	,
	WIKI_PAGE_QUOTE(13, ErrorMessage.MSG_PAGE_QUOTE, "wiki文档引用")
	,
	;

	/**
	 * Declared after the constants so getAll() already sees them; a repeated type value would make
	 * toMap throw IllegalStateException during class initialisation.
	 */
	private static final Map<Integer, WikiNotifyType> BY_TYPE =
			Stream.of(getAll()).collect(Collectors.toMap(WikiNotifyType::getType, Function.identity()));

	public static WikiNotifyType[] getAll(){
		return values().clone();
	}

	public static WikiNotifyType fromName(String name) {
		return Enum.valueOf(WikiNotifyType.class, name);
	}
	
	private Integer type;
	private ErrorMessage messageType;
	private String desc;
	
	/**
	 * The int argument is autoboxed into the Integer field, which keeps getType compatible with
	 * the Integer keys of BY_TYPE.
	 */
	private WikiNotifyType(int type, ErrorMessage messageType, String desc) {
		this.type = type;
		this.desc = desc;
		this.messageType = messageType;
	}

	/**
	 * Returns null for a type with no constant, such as 5.
	 */
	public static WikiNotifyType fromType(Integer type) {
		return BY_TYPE.get(type);
	}

	public Integer getType() {
		return type;
	}

	public ErrorMessage getMessageType() {
		return messageType;
	}

	public String getDesc() {
		return desc;
	}
}
