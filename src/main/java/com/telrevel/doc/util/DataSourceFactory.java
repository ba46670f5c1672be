/*
 * Builds a Druid pool with fixed sizing and validation settings; only the driver, URL, credentials
 * and default read-only flag change per call.
 */
package com.telrevel.doc.util;

import com.alibaba.druid.pool.DruidDataSource;

import javax.sql.DataSource;

/**
 * 数据库连接池（Druid）
 */
public class DataSourceFactory {

	public static DataSource createDataSource(String driverClassName, String url, String username, String password, boolean readOnly) {
		DruidDataSource dataSource = new DruidDataSource();
		dataSource.setDriverClassName(driverClassName);
		dataSource.setUrl(url);
		dataSource.setUsername(username);
		dataSource.setPassword(password);
		dataSource.setDefaultReadOnly(readOnly);
		// Two connections open at startup and stay idle. At most 50 are lent at once, and a
		// borrower waits up to 60000 ms.
		dataSource.setInitialSize(2);
		dataSource.setMinIdle(2);
		dataSource.setMaxActive(50);
		dataSource.setMaxWait(60000);
		// 空闲连接检测，避免使用已被数据库断开的连接
		dataSource.setValidationQuery("SELECT 1");
		// Idle connections are validated in the background rather than on each borrow or return.
		dataSource.setTestWhileIdle(true);
		dataSource.setTestOnBorrow(false);
		dataSource.setTestOnReturn(false);
		dataSource.setTimeBetweenEvictionRunsMillis(60000);
		// Eviction runs every 60 s and treats connections idle for over 300000 ms (5 min) as
		// evictable.
		dataSource.setMinEvictableIdleTimeMillis(300000);
		return dataSource;
	}
}
