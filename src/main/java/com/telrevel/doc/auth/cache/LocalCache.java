/*
 * Keeps cache entries in this JVM's memory through a Hutool TimedCache, each entry with its own
 * time to live in milliseconds. Reads can renew an entry, and listPut keeps a bounded,
 * duplicate-free list under one key.
 */
package com.telrevel.doc.auth.cache;

import cn.hutool.cache.impl.TimedCache;

import com.telrevel.doc.cache.CacheService;
import com.telrevel.doc.util.CacheHelper;

import java.util.LinkedList;
import java.util.List;

/**
 * 本地内存缓存（单机部署），每个数据按写入时的有效期过期
 */
public class LocalCache implements CacheService {
	/**
	 * The default timeout covers only entries put without a time, and every put here passes one.
	 */
	private final TimedCache<String, Object> cache = new TimedCache<>(CacheHelper.defaultExpireSeconds * 1000L);

	public LocalCache() {
		// 每分钟清理一次过期数据
		cache.schedulePrune(60 * 1000L);
	}

	@Override
	public void put(String key, Object value) {
		put(key, value, CacheHelper.defaultExpireSeconds);
	}

	@Override
	public void put(String key, Object value, int seconds) {
		// Seconds are converted to milliseconds, so 30 becomes 30000.
		cache.put(key, value, seconds * 1000L);
	}

	@Override
	public void remove(String key) {
		cache.remove(key);
	}

	@Override
	public <T> T get(String key, boolean renewal, Class<T> tClass) {
		// A stored value of another type throws ClassCastException. An absent or expired key gives
		// null.
		return tClass.cast(cache.get(key, renewal));
	}

	@SuppressWarnings("unchecked")
	@Override
	public <T> List<T> getList(String key, boolean renewal, Class<T> tClass) {
		// Only the list itself is cast; the types of its elements are not checked here.
		return (List<T>) cache.get(key, renewal);
	}

	@SuppressWarnings("unchecked")
	@Override
	public synchronized boolean listPut(String key, Object value, int maxListSize) {
		List<Object> list = (List<Object>) cache.get(key, false);
		if (list == null) {
			list = new LinkedList<>();
		} else if (list.contains(value)) {
			return false;
		}
		list.add(0, value);
		while (list.size() > maxListSize) {
			list.remove(list.size() - 1);
		}
		// Putting the list back restarts its timeout at the default.
		put(key, list);
		return true;
	}
}
