/*
 * Keeps the latest 100 records: record appends one and drops the oldest once the limit is passed,
 * and getResult joins them with commas. Both methods are synchronized because LinkedList is not
 * thread-safe.
 */
package com.telrevel.doc.x.core;

import java.util.LinkedList;

/**
 * 授权加载过程的运行记录，供诊断时查看（只保留最近的记录）
 */
public class SystemInfo {
	private static final int MAX_RECORDS = 100;
	private static final LinkedList<String> records = new LinkedList<>();

	public static synchronized void record(String info) {
		records.add(info);
		if (records.size() > MAX_RECORDS) {
			records.removeFirst();
		}
	}

	public static synchronized String getResult() {
		return String.join(",", records);
	}
}
