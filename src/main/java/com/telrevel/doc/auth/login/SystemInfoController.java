/*
 * Provides admin endpoints for checking and running system upgrades and for reading system logs.
 * The class-level Permission annotation applies SYSTEM_MANAGE to every method. Upgrade checks and
 * runs go through the injected SystemUpgradeService, while getUpgradeInfo reads that class's
 * static latest upgrade info.
 */
package com.telrevel.doc.auth.login;

import com.telrevel.doc.x.annotation.Permission;
import com.telrevel.doc.auth.cache.LocalCache;
import com.telrevel.doc.enums.ErrorMessage;
import com.telrevel.doc.x.result.ApiResult;
import com.telrevel.doc.x.result.Result;
import com.telrevel.doc.openapi.param.SystemLogsParam;
import com.telrevel.doc.upgrade.SystemUpgradeService;
import com.telrevel.doc.util.CacheHelper;
import com.telrevel.doc.util.SystemLogReader;

import java.util.Locale;

import javax.annotation.Resource;

import org.springframework.context.i18n.LocaleContextHolder;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/system/info")
@Permission("SYSTEM_MANAGE")
public class SystemInfoController {
	@Resource
	SystemUpgradeService checkUpgradeSchedulerTask;
	
	@PostMapping(value = "/getUpgradeInfo")
	public Result<Object> getUpgradeInfo() {
		// Returns the last stored upgrade info without starting a new check.
		return ApiResult.ok(SystemUpgradeService.latestUpgradeInfo);
	}
	
	@PostMapping(value = "/checkUpgrade")
	public Result<Object> checkUpgrade() {
		try {
			return ApiResult.ok(checkUpgradeSchedulerTask.checkUpgrade());
		} catch (Exception e) {
			// Any failure from the check is returned as a warning that carries the exception
			// message.
			return ApiResult.warn(ErrorMessage.GET_UPGRADE_INFO_FAILED, e.getMessage());
		}
	}
	
	@PostMapping(value = "/startUpgrade")
	public Result<Object> startUpgrade() {
		// Automatic upgrade is allowed only when the cache is the local in-process one; any other
		// cache gets the manual-upgrade warning.
		if (!(CacheHelper.cache instanceof LocalCache)) {
			return ApiResult.warn(ErrorMessage.UPGRADE_ONLY_MANUAL);
		}
		// The locale is read on the request thread because LocaleContextHolder is thread-bound and
		// would not be visible to the async task.
		Locale locale = LocaleContextHolder.getLocale();
		checkUpgradeSchedulerTask.upgradeAsync(locale);
		return ApiResult.ok();
	}
	
	@PostMapping(value = "/upgradeStatus")
	public Result<Object> getUpgradeStatus() {
		return ApiResult.ok(checkUpgradeSchedulerTask.getUpgradeStatus());
	}
	
	@PostMapping(value = "/logs")
	public Result<Object> logs(SystemLogsParam logRequestVo) {
		return ApiResult.ok(SystemLogReader.getSystemLogs(logRequestVo));
	}
}
