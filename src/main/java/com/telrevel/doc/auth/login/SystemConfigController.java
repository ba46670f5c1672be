package com.telrevel.doc.auth.login;

import cn.hutool.crypto.SecureUtil;
import cn.hutool.crypto.asymmetric.RSA;

import com.telrevel.doc.auth.annotation.AuthCheck;
import com.telrevel.doc.auth.constant.ConfigKey;
import com.telrevel.doc.auth.constant.MessageKey;
import com.telrevel.doc.auth.json.DocResponseJson;
import com.telrevel.doc.auth.json.ResponseJson;
import com.telrevel.doc.auth.license.SystemAuthService;
import com.telrevel.doc.auth.model.SyncThirdPartyConfig;
import com.telrevel.doc.config.model.CommonConfigParam;
import com.telrevel.doc.config.model.SystemConfigParam;
import com.telrevel.doc.service.SystemConfigService;
import com.telrevel.doc.auth.service.WikiCustomComponentService;
import com.telrevel.doc.vo.SystemSettingVo;
import com.telrevel.doc.auth.user.DocUser;
import com.telrevel.doc.auth.user.DocUserUtil;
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
	WikiCustomComponentService wikiCustomComponentService;
	@Resource
	SystemAuthService systemAuthService;
	
	@AuthCheck("SYSTEM_MANAGE")
	@PostMapping(value = "/getEditConfig")
	public ResponseJson<Object> getEditConfig() {
		return DocResponseJson.ok(this.systemConfigService.loadSystemOptions(true));
	}
	
	@AuthCheck("SYSTEM_MANAGE")
	@PostMapping(value = "/updateConfig")
	public ResponseJson<Object> update(SystemConfigParam param) {
		this.systemConfigService.saveSystemOptions(param.toSystemConfigVo());
		return DocResponseJson.ok();
	}
	
	@PostMapping(value = "/getCommonConfig")
	@AuthCheck({"SYSTEM_MANAGE", "USER_MANAGE"})
	public ResponseJson<Object> getCommonConfig(CommonConfigParam param) {
		// 第三方平台同步配置
		if (StringUtils.equals(param.getCode(), ConfigKey.SYNC_THIRD_PARTY_CONFIG.getKey())) {
			SyncThirdPartyConfig syncThirdPartyConfig = this.systemConfigService.getConfigAs(ConfigKey.SYNC_THIRD_PARTY_CONFIG, SyncThirdPartyConfig.class);
			if (syncThirdPartyConfig == null) {
				return DocResponseJson.ok();
			}
			if (StringUtils.isNotBlank(syncThirdPartyConfig.getWxCorpsecret())) {
				syncThirdPartyConfig.setWxCorpsecret(SecurityUtil.decrypt(syncThirdPartyConfig.getWxCorpsecret(), true));
			}
			if (StringUtils.isNotBlank(syncThirdPartyConfig.getAppSecret())) {
				syncThirdPartyConfig.setAppSecret(SecurityUtil.decrypt(syncThirdPartyConfig.getAppSecret(), true));
			}
			return DocResponseJson.ok(syncThirdPartyConfig);
		}
		// 一些字符串类型的配置
		else if (StringUtils.equalsAny(param.getCode(), ConfigKey.SYSTEM_PAYMENT_CODE.getKey())) {
			String configValue = this.systemConfigService.getConfigValue2(ConfigKey.get(param.getCode()));
			return DocResponseJson.ok(configValue);
		} else {
			return DocResponseJson.warn(MessageKey.UNSUPPORTED_TYPE);
		}
	}
	
	@AuthCheck("SYSTEM_MANAGE")
	@PostMapping(value = "/createRsaKey")
	public ResponseJson<Object> createRsaKey() {
		RSA rsa = SecureUtil.rsa();
		RsaKeyVo rsaVo = new RsaKeyVo(rsa.getPublicKeyBase64(), rsa.getPrivateKeyBase64());
		return DocResponseJson.ok(rsaVo);
	}
	
	@AuthCheck("SYSTEM_MANAGE")
	@PostMapping(value = "/updateCommonConfig")
	public ResponseJson<Object> updateCommonConfig(CommonConfigParam param) {
		// 一些字符串类型的配置
		if (StringUtils.equalsAny(param.getCode(), ConfigKey.SYSTEM_PAYMENT_CODE.getKey())) {
			this.systemConfigService.putConfigString(ConfigKey.get(param.getCode()), StringUtils.defaultString(param.getValue()));
		} else {
			return DocResponseJson.warn(MessageKey.UNSUPPORTED_TYPE);
		}
		return DocResponseJson.ok();
	}
	
	@PostMapping(value = "/systemSetting")
	public ResponseJson<Object> systemSetting(CommonConfigParam param) {
		// 处理可选的组件
		List componentTypeList = this.wikiCustomComponentService.listComponentOptions();
		// 配置
		SystemSettingVo systemSettingVo = new SystemSettingVo(componentTypeList, param.getCode());
		// 使用当前用户的语言
		DocUser currentUser = DocUserUtil.getCurrentUser();
		if (currentUser != null && StringUtils.isNotBlank(currentUser.getLanguage())) {
			systemSettingVo.setLanguage(currentUser.getLanguage());
		}
		return DocResponseJson.ok(systemSettingVo);
	}
	
	@PostMapping(value = "/customizedNavigation")
	public ResponseJson<CustomizedNavigationVo> customizedNavigation() {
		return DocResponseJson.ok(new CustomizedNavigationVo());
	}
	
	@PostMapping(value = "/systemAuthInfo")
	public ResponseJson<Object> systemAuthInfo() {
		return DocResponseJson.ok(this.systemAuthService.getAuthInfo());
	}
	
	@AuthCheck("SYSTEM_MANAGE")
	@PostMapping(value = "/saveSystemAuthCode")
	public ResponseJson<Object> saveSystemAuthCode(String authCode) {
		return this.systemAuthService.saveSystemAuthCode(authCode);
	}
	
	@AuthCheck("SYSTEM_MANAGE")
	@PostMapping(value = "/deleteSystemAuth")
	public ResponseJson<Object> deleteSystemAuth() {
		this.systemAuthService.removeSystemAuthCode();
		return DocResponseJson.ok();
	}
}
