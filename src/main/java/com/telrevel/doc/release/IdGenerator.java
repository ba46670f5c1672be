/*
 * Hands out random identifiers; each of the six methods makes the same Hutool call and keeps no
 * state, so they are interchangeable and every call yields a fresh value.
 */
package com.telrevel.doc.release;

import cn.hutool.core.util.IdUtil;

/**
 * 唯一ID生成（会话ID、token、uuid、文件key等），均为32位无横线的随机UUID
 */
public class IdGenerator {

	public static String newId() {
		return IdUtil.fastSimpleUUID();
	}

	public static String generateId() {
		return IdUtil.fastSimpleUUID();
	}

	public static String nextId() {
		return IdUtil.fastSimpleUUID();
	}

	public static String newUuid() {
		return IdUtil.fastSimpleUUID();
	}

	public static String uuid() {
		return IdUtil.fastSimpleUUID();
	}

	public static String generateKey() {
		return IdUtil.fastSimpleUUID();
	}
}
