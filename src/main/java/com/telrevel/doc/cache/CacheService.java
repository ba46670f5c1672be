/*
 * Caching contract implemented by LocalCache and RedisCache; CacheConfig installs one of them.
 * Values are looked up by string key, and get and getList return null for a missing key.
 */
package com.telrevel.doc.cache;

import java.util.List;

/**
 * 缓存服务，单机使用本地缓存，集群使用Redis缓存
 */
public interface CacheService {

	/**
	 * 使用默认有效期（12小时）缓存
	 */
	void put(String key, Object value);

	void put(String key, Object value, int seconds);

	void remove(String key);

	/**
	 * renewal为true时按写入时的有效期重新计时
	 */
	<T> T get(String key, boolean renewal, Class<T> tClass);

	<T> List<T> getList(String key, boolean renewal, Class<T> tClass);

	/**
	 * 往定长列表头部放入不重复的数据，已存在时返回false，超出长度时移除最早的数据
	 */
	boolean listPut(String key, Object value, int maxListSize);
}
