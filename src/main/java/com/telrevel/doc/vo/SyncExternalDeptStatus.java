/*
 * Tracks department sync progress as a total raised in batches and a done count raised by one.
 */
package com.telrevel.doc.vo;

import lombok.Data;

/**
 * 外部部门同步进度
 *
 */
@Data
public class SyncExternalDeptStatus {
	private int deptNum = 0;
	private int currentNum = 0;

	public void addDeptNum(int size) {
		deptNum += size;
	}

	public void addCurrentNum() {
		currentNum++;
	}
}
