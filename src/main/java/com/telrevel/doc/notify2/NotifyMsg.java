/*
 * Holds one notification: its title, content and link, the DocOperation that triggered it, and the
 * user, space and page involved. DefaultNotifyMsg.from reads the content, event and context
 * objects from it.
 */
package com.telrevel.doc.notify2;

import com.alibaba.fastjson2.JSONObject;
import com.telrevel.doc.data.repository.manage.entity.WikiPage;
import com.telrevel.doc.data.repository.manage.entity.WikiSpace;
import com.telrevel.doc.enums.DocOperation;
import com.telrevel.doc.user.DocUserDetails;

import lombok.Data;

@Data
public class NotifyMsg {
	
	private String title;
	
	private String content;
	
	private String url;
	
	private DocOperation event;

	private DocUserDetails currentUser;

	private WikiSpace wikiSpace;
	
	private WikiPage wikiPage;
	
	/**
	 * 返回只包含 title 和 content 的 JSON，用于日志
	 * @return String
	 */
	public String getLogMsg() {
		// fluentPut returns the same JSONObject, so both puts chain before serialising.
		return new JSONObject().fluentPut("title", title).fluentPut("content", content).toJSONString();
	}
}
