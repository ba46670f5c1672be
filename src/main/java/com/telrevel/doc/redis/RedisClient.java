/*
 * Wraps a Jedis connection pool so that each helper borrows one connection, runs a single command
 * through a function, and returns the connection when done. executeWithKey is the core path: after
 * the command succeeds, it can also set a TTL on the key. execute and executeWithExpire skip that
 * step. Every exception is logged and turned into a null result instead of being thrown.
 */
package com.telrevel.doc.redis;

import java.util.List;
import java.util.Set;
import java.util.function.Function;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisPool;
import redis.clients.jedis.JedisPoolConfig;
import redis.clients.jedis.resps.Tuple;

public class RedisClient {
	private Logger logger = LoggerFactory.getLogger(RedisClient.class);
	private final JedisPool pool;

	public RedisClient(String host, int port, String password, int index) {
		JedisPoolConfig config = new JedisPoolConfig();
		config.setMaxTotal(200);
		config.setMaxIdle(50);
		config.setMinIdle(5);
		config.setTestOnReturn(true);
		// The pool allows up to 200 connections and keeps 5 to 50 idle. It validates each
		// connection on return, uses a 2000 ms timeout and selects the given database index.
		pool = new JedisPool(config, host, port, 2000, password, index);
	}

	public <T> T execute(Function<? super Jedis, ? extends T> function) {
		return executeWithKey(null, 0L, function);
	}

	/**
	 * The TTL is set after every successful command, so it restarts on each call; for example,
	 * incrWithExpire(k, 60) makes k expire 60 seconds after its latest increment. A null key or a
	 * timeout of zero or less leaves expiry unchanged.
	 */
	public <T> T executeWithKey(String key, long timeout, Function<? super Jedis, ? extends T> function) {
		try (Jedis jedis = pool.getResource()) {
			T invoke = function.apply(jedis);
			if (key != null && timeout > 0L) {
				jedis.expire(key, timeout);
			}
			return invoke;
		} catch (Exception e) {
			// Only the exception message is logged; the method then returns null.
			logger.error("redis操作失败：{}", e.getMessage());
		}
		return null;
	}

	/**
	 * Runs the function without setting any expiry; key is not used.
	 */
	public <T> T executeWithExpire(String key, Function<? super Jedis, ? extends T> function) {
		try (Jedis jedis = pool.getResource()) {
			return function.apply(jedis);
		} catch (Exception e) {
			logger.error("redis操作失败：{}", e.getMessage());
		}
		return null;
	}

	public Long incrWithExpire(String key, long timeout) {
		return executeWithKey(key, timeout, jedis -> jedis.incr(key));
	}

	public Long incr(String key) {
		return executeWithExpire(key, jedis -> jedis.incr(key));
	}

	public Double incrByFloat(String key, Double value, long timeout) {
		return executeWithKey(key, timeout, jedis -> jedis.incrByFloat(key, value));
	}

	public Long incrBy(String key, long value, long timeout) {
		return executeWithKey(key, timeout, jedis -> jedis.incrBy(key, value));
	}

	public void sadd(String key, long timeout, String... s) {
		executeWithKey(key, timeout, jedis -> jedis.sadd(key, s));
	}

	public boolean isMember(String key, String member) {
		return execute(jedis -> jedis.sismember(key, member));
	}

	/**
	 * time becomes the member's score, so zrevrangeWithScores lists the highest time first.
	 */
	public void zadd(String key, String user, long time, long timeout) {
		executeWithKey(key, timeout, jedis -> jedis.zadd(key, time, user));
	}

	public boolean exists(String key) {
		return execute(jedis -> jedis.exists(key));
	}

	public void expire(String key, int timeout) {
		execute(jedis -> jedis.expire(key, timeout));
	}

	public String get(String key) {
		return execute(jedis -> jedis.get(key));
	}

	public String getWithExpire(String key, int timeout) {
		return executeWithKey(key, timeout, jedis -> jedis.get(key));
	}

	public void set(String key, String value, long timeout) {
		executeWithKey(key, timeout, jedis -> jedis.set(key, value));
	}

	public Long sadd(String key, String... strings) {
		return execute(jedis -> jedis.sadd(key, strings));
	}

	public void del(String key) {
		execute(jedis -> jedis.del(key));
	}

	public Set<String> keys(String pattern) {
		return execute(jedis -> jedis.keys(pattern));
	}

	public List<Tuple> zrevrangeWithScores(String key, int start, int end) {
		return execute(jedis -> jedis.zrevrangeWithScores(key, start, end));
	}

	/**
	 * 往HyperLogLog実例加数据
	 * @param key 鍵
	 * @param str 数据
	 * @param timeout 超期时间，0永久有效
	 * @return 是否成功
	 */
	public Long pfadd(String key, String str, long timeout) {
		return executeWithKey(key, timeout, jedis -> jedis.pfadd(key, new String[]{str}));
	}

	/**
	 * 获取該鍵実例的数量
	 * @param key 鍵
	 * @return 数量
	 */
	public long pfcount(String key) {
		return execute(jedis -> jedis.pfcount(key));
	}

	/**
	 * 列表只存唯一数据的推入，并指定固定长度
	 * @param key 鍵
	 * @param data 数据
	 * @param count 固定长度
	 * @param timeout 超期时间，0永久有效
	 * @return 是否成功
	 */
	public boolean pushUniqueBounded(String key, String data, int count, long timeout) {
		// The whole list is read on each push, and the TTL is refreshed even when the duplicate
		// branch returns false.
		return executeWithKey(key, timeout, jedis -> {
			List<String> stringList = jedis.lrange(key, 0L, -1L);
			if (stringList.contains(data)) {
				return false;
			}
			jedis.lpush(key, new String[]{data});
			// 判断最大存储数量
			if (jedis.llen(key) > count) {
				jedis.rpop(key);
			}
			return true;
		});
	}
}
