/*
 * Serves admin and shared system configuration over POST endpoints under /system/config, guarded
 * by the Permission annotation where present. Generic configuration is loaded and saved through
 * SystemConfigService. getCommonConfig and updateCommonConfig accept only a whitelist of config
 * codes and warn with UNSUPPORTED_TYPE for anything else. Licence data is read, saved and removed
 * through LicenseService, and client display settings come from the component manager and the
 * current user's language.
 */
package com.telrevel.doc.auth.login;

import cn.hutool.crypto.SecureUtil;
import cn.hutool.crypto.asymmetric.RSA;

import com.telrevel.doc.x.annotation.Permission;
import com.telrevel.doc.enums.SystemConfigKey;
import com.telrevel.doc.enums.ErrorMessage;
import com.telrevel.doc.x.result.ApiResult;
import com.telrevel.doc.x.result.Result;
import com.telrevel.doc.license.LicenseService;
import com.telrevel.doc.openapi.param.SyncExternalParam;
import com.telrevel.doc.config.model.CommonConfigParam;
import com.telrevel.doc.config.model.SystemConfigParam;
import com.telrevel.doc.service.SystemConfigService;
import com.telrevel.doc.service.WikiCustomComponentManager;
import com.telrevel.doc.vo.SystemSettingVo;
import com.telrevel.doc.user.DocUserDetails;
import com.telrevel.doc.user.UserContext;
import com.telrevel.doc.util.SecurityUtil;
import com.telrevel.doc.auth.vo.CustomizedNavigationVo;
import com.telrevel.doc.auth.vo.RsaKeyVo;

import java.util.List;

import javax.annotation.Resource;

import org.apache.commons.lang3.StringUtils;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/system/config")
public class SystemConfigController {
	
	@Resource
	SystemConfigService systemConfigService;
	@Resource
	WikiCustomComponentManager wikiCustomComponentService;
	@Resource
	LicenseService systemAuthService;
	
	@Permission("SYSTEM_MANAGE")
	@PostMapping(value = "/getEditConfig")
	public Result<Object> getEditConfig() {
		// The true flag passed to loadSystemOptions is not interpreted here; the result is
		// returned as it comes from the service.
		return ApiResult.ok(this.systemConfigService.loadSystemOptions(true));
	}
	
	@Permission("SYSTEM_MANAGE")
	@PostMapping(value = "/updateConfig")
	public Result<Object> update(SystemConfigParam param) {
		// The request parameter is converted to the service's value object before saving.
		this.systemConfigService.saveSystemOptions(param.toSystemConfigVo());
		return ApiResult.ok();
	}
	
	@PostMapping(value = "/getCommonConfig")
	@Permission({"SYSTEM_MANAGE", "USER_MANAGE"})
	public Result<Object> getCommonConfig(CommonConfigParam param) {
		// 第三方平台同步配置
		if (StringUtils.equals(param.getCode(), SystemConfigKey.SYNC_THIRD_PARTY_CONFIG.getKey())) {
			// If this config was never stored, the result is null and the endpoint returns an
			// empty ok.
			SyncExternalParam syncThirdPartyConfig = this.systemConfigService.getConfigAs(SystemConfigKey.SYNC_THIRD_PARTY_CONFIG, SyncExternalParam.class);
			if (syncThirdPartyConfig == null) {
				return ApiResult.ok();
			}
			// The two secret fields are stored encrypted, and each is decrypted only when it is
			// non-blank before the object is returned to the caller.
			if (StringUtils.isNotBlank(syncThirdPartyConfig.getWxCorpsecret())) {
				syncThirdPartyConfig.setWxCorpsecret(SecurityUtil.decrypt(syncThirdPartyConfig.getWxCorpsecret(), true));
			}
			if (StringUtils.isNotBlank(syncThirdPartyConfig.getAppSecret())) {
				syncThirdPartyConfig.setAppSecret(SecurityUtil.decrypt(syncThirdPartyConfig.getAppSecret(), true));
			}
			return ApiResult.ok(syncThirdPartyConfig);
		}
		// 一些字符串类型的配置
		else if (StringUtils.equalsAny(param.getCode(), SystemConfigKey.SYSTEM_PAYMENT_CODE.getKey())) {
			String configValue = this.systemConfigService.getConfigValue2(SystemConfigKey.get(param.getCode()));
			return ApiResult.ok(configValue);
		} else {
			return ApiResult.warn(ErrorMessage.UNSUPPORTED_TYPE);
		}
	}
	
	@Permission("SYSTEM_MANAGE")
	@PostMapping(value = "/createRsaKey")
	public Result<Object> createRsaKey() {
		// Makes a new key pair on every call and returns both Base64 keys without storing them.
		RSA rsa = SecureUtil.rsa();
		RsaKeyVo rsaVo = new RsaKeyVo(rsa.getPublicKeyBase64(), rsa.getPrivateKeyBase64());
		return ApiResult.ok(rsaVo);
	}
	
	@Permission("SYSTEM_MANAGE")
	@PostMapping(value = "/updateCommonConfig")
	public Result<Object> updateCommonConfig(CommonConfigParam param) {
		// 一些字符串类型的配置
		if (StringUtils.equalsAny(param.getCode(), SystemConfigKey.SYSTEM_PAYMENT_CODE.getKey())) {
			// A null value is saved as an empty string rather than skipped.
			this.systemConfigService.putConfigString(SystemConfigKey.get(param.getCode()), StringUtils.defaultString(param.getValue()));
		} else {
			return ApiResult.warn(ErrorMessage.UNSUPPORTED_TYPE);
		}
		return ApiResult.ok();
	}
	
	@PostMapping(value = "/systemSetting")
	public Result<Object> systemSetting(CommonConfigParam param) {
		// 处理可选的组件
		List componentTypeList = this.wikiCustomComponentService.listComponentOptions();
		// 配置
		SystemSettingVo systemSettingVo = new SystemSettingVo(componentTypeList, param.getCode());
		// 使用当前用户的语言
		DocUserDetails currentUser = UserContext.getCurrentUser();
		// The user's language overrides the default only when a user is logged in and the language
		// is non-blank.
		if (currentUser != null && StringUtils.isNotBlank(currentUser.getLanguage())) {
			systemSettingVo.setLanguage(currentUser.getLanguage());
		}
		return ApiResult.ok(systemSettingVo);
	}
	
	@PostMapping(value = "/customizedNavigation")
	public Result<CustomizedNavigationVo> customizedNavigation() {
		return ApiResult.ok(new CustomizedNavigationVo());
	}
	
	@PostMapping(value = "/systemAuthInfo")
	public Result<Object> systemAuthInfo() {
		return ApiResult.ok(this.systemAuthService.getAuthInfo());
	}
	
	@Permission("SYSTEM_MANAGE")
	@PostMapping(value = "/saveSystemAuthCode")
	public Result<Object> saveSystemAuthCode(String authCode) {
		// Returns the licence service's result directly, so its success or warning reaches the
		// client unchanged.
		return this.systemAuthService.saveSystemAuthCode(authCode);
	}
	
	@Permission("SYSTEM_MANAGE")
	@PostMapping(value = "/deleteSystemAuth")
	public Result<Object> deleteSystemAuth() {
		this.systemAuthService.removeSystemAuthCode();
		return ApiResult.ok();
	}
}
