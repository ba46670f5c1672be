/*
 * Runs a Spring scheduled job every day at 00:10:00 that asks LicenseService to reload the
 * authorization. The call goes through runSafely, so a failure only writes an error log and the
 * scheduler keeps running.
 */
package com.telrevel.doc.schedule;

import com.telrevel.doc.license.LicenseService;
import com.telrevel.doc.upgrade.SystemUpgradeService;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

@Component
public class AuthSyncScheduledTask {
	private static Logger logger = LoggerFactory.getLogger(AuthSyncScheduledTask.class);

	@Resource
	LicenseService systemAuthService;
	@Resource
	SystemUpgradeService checkUpgradeSchedulerTask;

	/**
	 * 每日同步授权（失败时只记录日志）
	 */
	@Scheduled(cron = "0 10 0 * * ?")
	public void syncSystemAuth() {
		// 系统授权信息同步
		runSafely(() -> systemAuthService.reloadAuth());
	}

	/**
	 * Catches Exception only, so Errors still propagate. Only the exception message is logged,
	 * without the stack trace.
	 */
	private void runSafely(Runnable runnable) {
		try {
			runnable.run();
		} catch (Exception e) {
			logger.error("任务执行失败，{}", e.getMessage());
		}
	}
}
