/*
 * Runs three maintenance jobs once a day at 01:00 through Spring scheduling: a database backup, a
 * statistics calculation and a third-party organization sync, in that order. Nothing runs when
 * ManageConfig.isDev is set or when the DAY_WORKER_SCHEDULER system setting is not configured.
 * Each job goes through runSafely, so a failing job is logged and the next one still runs.
 */
package com.telrevel.doc.schedule;

import com.telrevel.doc.config.ManageConfig;
import com.telrevel.doc.service.SystemConfigService;
import com.telrevel.doc.x.task.DatabaseBackupTask;
import com.telrevel.doc.x.task.StatisticsTask;
import com.telrevel.doc.x.task.ThirdPartyOrgSyncTask;
import com.telrevel.doc.enums.SystemConfigKey;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

@Component
public class DailyWorkerScheduledTask {

	private static Logger logger = LoggerFactory.getLogger(DailyWorkerScheduledTask.class);
	@Resource
	DatabaseBackupTask pageTrashTask;
	@Resource
	StatisticsTask recycleBinTask;
	@Resource
	SystemConfigService systemConfigService;
	@Resource
	ThirdPartyOrgSyncTask fileCleanTask;

	/**
	 * 每日的凌晨1点执行
	 */
	@Scheduled(cron = "0 0 1 * * ?")
	public void runDailyWork() {
		if (ManageConfig.isDev) {
			return;
		}
		// The random pause of up to 60,000 ms spreads the start over the first minute. An
		// interrupt is only logged, and the work still goes ahead.
		try {
			// 随机等待一分钟以内
			Thread.sleep((long) (Math.random() * (1000 * 60)));
		} catch (InterruptedException e) {
			logger.error("线程等待异常：{}", e.getMessage());
		}

		// The setting is read after the pause, so a change made during that minute still applies.
		boolean schedulerSet = systemConfigService.isConfigSet(SystemConfigKey.DAY_WORKER_SCHEDULER);
		if (!schedulerSet) {
			return;
		}
		runSafely(() -> pageTrashTask.backupKeyTables());
		runSafely(() -> recycleBinTask.calculateStatistics());
		runSafely(() -> fileCleanTask.syncOrganization());
	}

	private void runSafely(Runnable runnable) {
		try {
			runnable.run();
		} catch (Exception e) {
			logger.error("任务执行失败，{}", e.getMessage());
		}
	}
}
