/*
 * Installs the process-wide cache into CacheHelper.cache while Spring builds this bean, choosing
 * the implementation from the redis settings. Other beans that read CacheHelper.cache during
 * startup have to be created after this one.
 */
package com.telrevel.doc.config3;

import com.telrevel.doc.auth.cache.LocalCache;
import com.telrevel.doc.auth.cache.RedisCache;
import com.telrevel.doc.redis.RedisClient;
import com.telrevel.doc.util.CacheHelper;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Configuration;

/**
 * 初始化缓存：未配置Redis地址时使用本地缓存（单机），否则使用Redis缓存（集群）。
 * 系统配置服务启动时即使用缓存，因此SystemConfigServiceImpl依赖此配置先初始化。
 */
@Configuration("cacheConfig")
public class CacheConfig {
	private static final Logger log = LoggerFactory.getLogger(CacheConfig.class);

	public CacheConfig(@Value("${aibp.doc.manage.redis.host:}") String host,
			@Value("${aibp.doc.manage.redis.port:6379}") int port,
			@Value("${aibp.doc.manage.redis.password:}") String password,
			@Value("${aibp.doc.manage.redis.database:0}") int database) {
		// A blank or missing host selects the in-memory cache, and port, password and database are
		// then ignored.
		if (StringUtils.isBlank(host)) {
			log.info("cache: local");
			CacheHelper.cache = new LocalCache();
		} else {
			log.info("cache: redis {}:{}/{}", host, port, database);
			// A blank password is passed as null. The log line shows only host, port and database.
			CacheHelper.cache = new RedisCache(new RedisClient(host, port, StringUtils.defaultIfBlank(password, null), database));
		}
	}
}
