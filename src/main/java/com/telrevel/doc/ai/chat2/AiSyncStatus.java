package com.telrevel.doc.ai.chat2;

import lombok.Data;

import java.io.Serializable;

/**
 * 空间知识库同步进度，同步期间保存在缓存中
 */
@Data
public class AiSyncStatus implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * A new status marks a running sync; the idle status sets false.
	 */
	private boolean synchronizing = true;
	private String aiKbId;
	/**
	 * 需要同步的页面数
	 */
	private int pageNum;
	/**
	 * 已处理的页面数
	 */
	private int syncNum;

	public void addNum() {
		this.syncNum++;
	}
}
