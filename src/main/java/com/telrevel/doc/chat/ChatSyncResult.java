/*
 * Holds a synchronous answer together with the knowledge sources it cites.
 */
package com.telrevel.doc.chat;

import lombok.Data;

import java.util.List;

/**
 * ChatSyncResult
 * @Description: 同步的回答结果
 */
@Data
public class ChatSyncResult {

	private String message;
	private List<ChatSourcePage> sourceList;

	/**
	 * Sets only the message; sourceList stays null until a caller fills it.
	 */
	public static ChatSyncResult of(String message) {
		ChatSyncResult result = new ChatSyncResult();
		result.setMessage(message);
		return result;
	}

}
