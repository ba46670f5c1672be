/*
 * Flattens a NotifyMsg into a bean of plain ids, names, event value and text, so the nested user,
 * space and page objects are not carried along.
 */
package com.telrevel.doc.notify2;

import java.util.Date;

import lombok.Data;

@Data
public class DefaultNotifyMsg {
	private String event;
	private String notifyMsg;
	private Long userId;
	private String userName;
	private Long pageId;
	private Long spaceId;
	private String pageName;
	private String spaceName;
	private Date eventTime;

	public static DefaultNotifyMsg from(NotifyMsg msg) {
		DefaultNotifyMsg result = new DefaultNotifyMsg();
		// The event time is the moment of conversion; the source message carries no time of its
		// own.
		result.setEventTime(new Date());
		result.setNotifyMsg(msg.getContent());
		// The event must be non-null or this throws; a null user, space or page just leaves its
		// two fields null.
		result.setEvent(msg.getEvent().getValue());
		if (msg.getCurrentUser() != null) {
			result.setUserId(msg.getCurrentUser().getUserId());
			result.setUserName(msg.getCurrentUser().getUsername());
		}
		if (msg.getWikiSpace() != null) {
			result.setSpaceId(msg.getWikiSpace().getId());
			result.setSpaceName(msg.getWikiSpace().getName());
		}
		if (msg.getWikiPage() != null) {
			result.setPageId(msg.getWikiPage().getId());
			result.setPageName(msg.getWikiPage().getName());
		}
		return result;
	}
}
