package com.telrevel.doc.auth.login;

import com.telrevel.doc.auth.annotation.AuthCheck;
import com.telrevel.doc.auth.cache.LocalCache;
import com.telrevel.doc.auth.constant.MessageKey;
import com.telrevel.doc.auth.json.DocResponseJson;
import com.telrevel.doc.auth.json.ResponseJson;
import com.telrevel.doc.auth.model.LogRequestVo;
import com.telrevel.doc.auth.task.CheckUpgradeSchedulerTask;
import com.telrevel.doc.auth.util.CacheUtil;
import com.telrevel.doc.auth.util.SystemLogUtil;

import java.util.Locale;

import javax.annotation.Resource;

import org.springframework.context.i18n.LocaleContextHolder;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/system/info")
@AuthCheck("SYSTEM_MANAGE")
public class SystemInfoController {
	@Resource
	CheckUpgradeSchedulerTask checkUpgradeSchedulerTask;
	
	@PostMapping(value = "/getUpgradeInfo")
	public ResponseJson<Object> getUpgradeInfo() {
		return DocResponseJson.ok(CheckUpgradeSchedulerTask.upgradeInfo);
	}
	
	@PostMapping(value = "/checkUpgrade")
	public ResponseJson<Object> checkUpgrade() {
		try {
			return DocResponseJson.ok(checkUpgradeSchedulerTask.checkUpgrade());
		} catch (Exception e) {
			return DocResponseJson.warn(MessageKey.GET_UPGRADE_INFO_FAILED, e.getMessage());
		}
	}
	
	@PostMapping(value = "/startUpgrade")
	public ResponseJson<Object> startUpgrade() {
		if (!(CacheUtil.cache instanceof LocalCache)) {
			return DocResponseJson.warn(MessageKey.UPGRADE_ONLY_MANUAL);
		}
		Locale locale = LocaleContextHolder.getLocale();
		checkUpgradeSchedulerTask.upgradeAsync(locale);
		return DocResponseJson.ok();
	}
	
	@PostMapping(value = "/upgradeStatus")
	public ResponseJson<Object> getUpgradeStatus() {
		return DocResponseJson.ok(checkUpgradeSchedulerTask.getUpgradeStatus());
	}
	
	@PostMapping(value = "/logs")
	public ResponseJson<Object> logs(LogRequestVo logRequestVo) {
		return DocResponseJson.ok(SystemLogUtil.getSystemLogs(logRequestVo));
	}
}
