/*
 * Stores cache entries in Redis as a JSON envelope, with the time to live in seconds under t and
 * the value under v, so a renewing read can restore the original time to live. List entries are
 * handed to the client as single strings and do not use the envelope.
 */
package com.telrevel.doc.auth.cache;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONObject;
import com.telrevel.doc.cache.CacheService;
import com.telrevel.doc.redis.RedisClient;
import com.telrevel.doc.util.CacheHelper;

import java.util.List;

/**
 * Redis缓存（集群部署），值以JSON保存：{"t":有效期秒数,"v":数据}，续期时按t重新设置有效期
 */
public class RedisCache implements CacheService {
	private final RedisClient redisClient;

	public RedisCache(RedisClient redisClient) {
		this.redisClient = redisClient;
	}

	@Override
	public void put(String key, Object value) {
		put(key, value, CacheHelper.defaultExpireSeconds);
	}

	@Override
	public void put(String key, Object value, int seconds) {
		// The envelope keeps the full time to live next to the value, so renewal knows the
		// original time and not just the time left.
		JSONObject item = new JSONObject().fluentPut("t", seconds).fluentPut("v", value);
		redisClient.set(key, item.toJSONString(), seconds);
	}

	@Override
	public void remove(String key) {
		redisClient.del(key);
	}

	@Override
	public <T> T get(String key, boolean renewal, Class<T> tClass) {
		JSONObject item = getItem(key, renewal);
		// getObject converts v to the requested class. A missing key gives null.
		return item == null ? null : item.getObject("v", tClass);
	}

	@Override
	public <T> List<T> getList(String key, boolean renewal, Class<T> tClass) {
		JSONObject item = getItem(key, renewal);
		return item == null ? null : item.getList("v", tClass);
	}

	@Override
	public boolean listPut(String key, Object value, int maxListSize) {
		// Strings are stored unchanged and other values as JSON text.
		String data = value instanceof String ? (String) value : JSON.toJSONString(value);
		// A null reply counts as false.
		return Boolean.TRUE.equals(redisClient.pushUniqueBounded(key, data, maxListSize, CacheHelper.defaultExpireSeconds));
	}

	private JSONObject getItem(String key, boolean renewal) {
		String text = redisClient.get(key);
		if (text == null) {
			return null;
		}
		JSONObject item = JSON.parseObject(text);
		// Only a renewing read of an entry with a positive t resets the expiry. For example, a key
		// put for 600 s and read after 500 s is set back to 600 s.
		if (renewal && item.getIntValue("t") > 0) {
			redisClient.expire(key, item.getIntValue("t"));
		}
		return item;
	}
}
