/*
 * Static facade over one shared CacheService held in the cache field, with every method forwarding
 * to it. Overloads without a renewal flag pass true.
 */
package com.telrevel.doc.util;

import com.telrevel.doc.cache.CacheService;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 缓存的静态工具类
 *
 */
public class CacheHelper {
	private static Logger logger = LoggerFactory.getLogger(CacheHelper.class);
	/**
	 * 12 hours: 12 * 60 * 60 = 43200 seconds.
	 */
	public static final int defaultExpireSeconds = 12 * 60 * 60;
	/**
	 * 72 hours: 72 * 60 * 60 = 259200 seconds.
	 */
	public static final int userTokenExpireSeconds = 72 * 60 * 60;
	/**
	 * Nothing in this class assigns it, so it must be set before any method is called or every
	 * call throws NullPointerException.
	 */
	public static CacheService cache;

	public static void put(String key, Object value) {
		cache.put(key, value);
	}

	public static void put(String key, Object value, int seconds) {
		cache.put(key, value, seconds);
	}

	public static void remove(String key) {
		cache.remove(key);
	}

	public static <T> T get(String key, Class<T> tClass) {
		return cache.get(key, true, tClass);
	}

	public static <T> T get(String key, boolean renewal, Class<T> tClass) {
		return cache.get(key, renewal, tClass);
	}

	public static <T> List<T> getList(String key, Class<T> tClass) {
		return cache.getList(key, true, tClass);
	}

	public static <T> List<T> getList(String key, boolean renewal, Class<T> tClass) {
		return cache.getList(key, renewal,tClass);
	}

	/**
	 * What the boolean result means and how maxListSize bounds the list are both decided by
	 * CacheService.
	 */
	public static boolean listPut(String key, Object value, int maxListSize) {
		return cache.listPut(key, value, maxListSize);
	}
}
