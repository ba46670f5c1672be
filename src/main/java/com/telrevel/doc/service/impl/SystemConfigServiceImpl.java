/*
 * Keeps system settings as key/JSON rows in one table and mirrors them into the static
 * SystemConfigHolder, which the rest of the program reads. Writes go through saveSystemOptions or
 * putConfigObject, which validate and encrypt secret fields, then putConfigString, which upserts
 * the row by key, then saveSystemConfig, whose refreshConfigByKey reloads and decrypts just that
 * section into the holder. Startup runs resetConfigs, which loads every row at once through
 * loadSystemOptions and fills all holder sections before one refreshCache. Stored secrets stay
 * encrypted, and every path that fills the holder decrypts them. isConfigSet reuses the table as a
 * twelve-hour run marker for periodic tasks.
 */
package com.telrevel.doc.service.impl;

import cn.hutool.core.date.DateField;
import cn.hutool.core.date.DateTime;
import cn.hutool.core.date.DateUnit;
import cn.hutool.http.HttpUtil;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONObject;
import com.alibaba.fastjson2.TypeReference;
import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.baomidou.mybatisplus.core.conditions.update.LambdaUpdateWrapper;
import com.baomidou.mybatisplus.core.metadata.IPage;
import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;
import com.telrevel.doc.data.repository.manage.entity.SystemConfig;
import com.telrevel.doc.data.repository.manage.mapper.SystemConfigMapper;
import com.telrevel.doc.ai.AiProviderRegistry;
import com.telrevel.doc.service.AiPageService;
import com.telrevel.doc.service.SystemConfigService;
import com.telrevel.doc.config2.AiSettingProperties;
import com.telrevel.doc.config2.AliyunOssProperties;
import com.telrevel.doc.config2.AttachMenuProperties;
import com.telrevel.doc.config2.HuaweiObsProperties;
import com.telrevel.doc.config2.PaymentAuthProperties;
import com.telrevel.doc.config2.RegisterConfigProperties;
import com.telrevel.doc.config2.S3ObjectProperties;
import com.telrevel.doc.config2.SsoHttpLoginProperties;
import com.telrevel.doc.config2.SsoLoginProperties;
import com.telrevel.doc.config2.SsoWebsiteLoginProperties;
import com.telrevel.doc.app.config.WikiStorageProperties;
import com.telrevel.doc.config2.SystemConfigHolder;
import com.telrevel.doc.config2.SystemSettingProperties;
import com.telrevel.doc.config2.TencentCosProperties;
import com.telrevel.doc.config2.WikiSettingProperties;
import com.telrevel.doc.ai.embedding.EmbeddingServiceRegistry;
import com.telrevel.doc.enums.ErrorMessage;
import com.telrevel.doc.enums.SystemConfigKey;
import com.telrevel.doc.x.assertion.AssertionException;
import com.telrevel.doc.openapi.param.PageRequest;
import com.telrevel.doc.ai.enums.AiProvider;
import com.telrevel.doc.x.result.ApiResult;
import com.telrevel.doc.storage.AliyunOssStorage;
import com.telrevel.doc.storage.DiskStorage;
import com.telrevel.doc.storage.HuaweiObsStorage;
import com.telrevel.doc.storage.S3ObjectStorage;
import com.telrevel.doc.storage.StorageType;
import com.telrevel.doc.storage.TencentCosStorage;
import com.telrevel.doc.user.DocUserDetails;
import com.telrevel.doc.user.UserContext;
import com.telrevel.doc.util.SecurityUtil;
import com.telrevel.doc.vector.DocPageVectorStore;
import com.telrevel.doc.vo.SystemConfigVo;

import java.util.Collections;
import java.util.Date;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.annotation.PostConstruct;
import javax.annotation.Resource;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.DependsOn;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * @Description 系统配置
 */
@Service
@DependsOn("cacheConfig")
public class SystemConfigServiceImpl extends ServiceImpl<SystemConfigMapper, SystemConfig> implements SystemConfigService {
	private static final Logger log = LoggerFactory.getLogger(SystemConfigServiceImpl.class);

	/**
	 * Storage beans used only by putConfigObject to validate object-storage or disk settings
	 * before they are stored; a validator that throws stops the save.
	 */
	@Resource
	AliyunOssStorage aliyunOssUpload;
	@Resource
	TencentCosStorage tencentCosUploader;
	@Resource
	HuaweiObsStorage huaweiObsUploader;
	@Resource
	S3ObjectStorage s3ObjectUploader;
	@Resource
	DiskStorage diskUploader;
	/**
	 * Used by saveSystemOptions to test the vector-store connection before new AI settings are
	 * stored, and to rebuild its client after they are stored.
	 */
	@Resource
	DocPageVectorStore vectorService;
	/**
	 * Its page cache is refreshed only when saveSystemOptions finds that the vector settings
	 * changed.
	 */
	@Resource
	AiPageService aiPageService;

	@PostConstruct
	public void init() {
		// The holder gets this service before resetConfigs fills it, so both happen before any
		// code reads the holder.
		SystemConfigHolder.init(this);
		this.resetConfigs();
		// The stored storage section is read back from the holder, so the check below applies to
		// the persisted upload path.
		WikiStorageProperties wikiStorage = SystemConfigHolder.getWikiStorage();
		if (StringUtils.isNotBlank(wikiStorage.getUploadPath())) {
			// Throwing here makes bean creation fail, so the application does not start while
			// uploads point under /tmp or /var/tmp; a blank path skips the check.
			if (wikiStorage.getUploadPath().startsWith("/tmp") || wikiStorage.getUploadPath().startsWith("/var/tmp")) {
				log.error("Linux系统中如果文件存放至/tmp或/var/tmp目录下，文件有被系统定期删除的风险。");
				throw new RuntimeException("WIKI文件存放目录有被清理的风险，请修改");
			}
		}
	}

	@Override
	public IPage<SystemConfig> pageSystemConfigs(SystemConfig systemConfig, PageRequest<SystemConfig> pageRequest) {
		// Only rows with yn = 1 are listed, newest id first; the systemConfig argument does not
		// narrow the query.
		LambdaQueryWrapper<SystemConfig> wrapper = new QueryWrapper<SystemConfig>().lambda();
		wrapper.eq(SystemConfig::getYn, 1);
		wrapper.orderByDesc(SystemConfig::getId);
		return page(pageRequest.toPage(), wrapper);
	}

	@Transactional(rollbackFor = Exception.class)
	@Override
	public SystemConfig saveSystemConfig(SystemConfig systemConfig) {
		// The user may be absent, for example outside a request; then the audit user fields stay
		// unset but timestamps are still written.
		DocUserDetails currentUser = UserContext.getCurrentUser();
		systemConfig.setModified(new Date());
		if (currentUser != null) {
			systemConfig.setModifyUser(currentUser.getUsername());
			systemConfig.setModifyUserId(currentUser.getUserId());
		}
		// A null id means a new row: it is marked yn = 1 and stamped with creator data; an
		// existing id is updated in place, and creator fields are left untouched.
		if (systemConfig.getId() == null) {
			systemConfig.setYn(1);
			systemConfig.setCreated(new Date());
			if (currentUser != null) {
				systemConfig.setCreateUser(currentUser.getUsername());
				systemConfig.setCreateUserId(currentUser.getUserId());
			}
			this.save(systemConfig);
		} else {
			this.updateById(systemConfig);
		}
		// After the write, the matching holder section is reloaded from the table, so readers of
		// SystemConfigHolder see the new value; keys with no dedicated branch only get
		// refreshCache.
		this.refreshConfigByKey(systemConfig.getConfigKey());
		return systemConfig;
	}

	@Transactional(rollbackFor = Exception.class)
	@Override
	public void deleteSystemConfig(Long id) {
		// Looked up first so a missing id fails with RECORD_NOT_FOUND instead of silently removing
		// nothing.
		SystemConfig systemConfig = this.getById(id);
		if (systemConfig == null) {
			throw new AssertionException(ErrorMessage.RECORD_NOT_FOUND);
		}
		this.removeById(id);
	}

	@Override
	public void refreshConfigKey(SystemConfigKey configKey) {
		// Deletes every row whose key matches; the holder is not reloaded here.
		QueryWrapper<SystemConfig> wrapper = new QueryWrapper<>();
		wrapper.lambda().eq(SystemConfig::getConfigKey, configKey.getKey());
		this.remove(wrapper);
	}

	@Override
	public String getConfigValue2(SystemConfigKey configKey) {
		try {
			// Query errors, including MyBatis-Plus getOne finding more than one row for the key,
			// are caught below, logged and turned into null.
			QueryWrapper<SystemConfig> wrapper = new QueryWrapper<>();
			wrapper.lambda().eq(SystemConfig::getConfigKey, configKey.getKey());
			SystemConfig systemConfig = this.getOne(wrapper);
			if (systemConfig == null) {
				return null;
			}
			return systemConfig.getConfigValue();
		} catch (Exception e) {
			log.info("load config data failed.");
		}
		return null;
	}

	@Override
	public <T> T getConfigAs(SystemConfigKey configKey, Class<T> clazz) {
		// Returns null for a missing row, a blank value, or JSON that fails to parse; each caller
		// must handle null.
		String configValue = this.getConfigValue2(configKey);
		if (StringUtils.isNotBlank(configValue)) {
			try {
				return JSON.parseObject(configValue, clazz);
			} catch (Exception e) {
				log.error("转换配置内容为对象失败", e);
			}
		}
		return null;
	}

	@Override
	public boolean isConfigEnabled() {
		// True only when the payment section exists and its openStatus equals 1; any other value,
		// or a missing row, counts as off.
		PaymentAuthProperties paymentAuth = this.getConfigAs(SystemConfigKey.SYSTEM_PAYMENT_CODE, PaymentAuthProperties.class);
		return paymentAuth != null && Objects.equals(paymentAuth.getOpenStatus(), 1);
	}

	@Override
	public String getConfigVersion() {
		// Same check as isConfigEnabled, but the disabled case throws
		// PAID_READING_FEATURE_DISABLED instead of returning a value.
		PaymentAuthProperties paymentAuth = this.getConfigAs(SystemConfigKey.SYSTEM_PAYMENT_CODE, PaymentAuthProperties.class);
		if (paymentAuth != null && Objects.equals(paymentAuth.getOpenStatus(), 1)) {
			return paymentAuth.getAuthCode();
		}
		throw new AssertionException(ErrorMessage.PAID_READING_FEATURE_DISABLED);
	}

	/**
	 * 存储配置(字符串数据)
	 */
	@Transactional(rollbackFor = Exception.class)
	@Override
	public void putConfigString(SystemConfigKey systemConfigKey, String configValue) {
		// 校验授权码
		if (systemConfigKey == SystemConfigKey.SYSTEM_PAYMENT_CODE) {
			// For the payment key, an auth code being switched on (openStatus 1) must pass the
			// remote check in hasConfigKey before anything is written; switching it off skips the
			// call.
			PaymentAuthProperties paymentAuth = JSON.parseObject(configValue, PaymentAuthProperties.class);
			if (Objects.equals(paymentAuth.getOpenStatus(), 1) && !this.hasConfigKey(paymentAuth.getAuthCode())) {
				throw new AssertionException(ErrorMessage.AUTH_CODE_VERIFICATION_FAILED);
			}
		}

		// The existing row's id is copied onto a fresh entity, so saveSystemConfig updates that
		// row instead of inserting a second one with the same key.
		QueryWrapper<SystemConfig> wrapper = new QueryWrapper<>();
		wrapper.lambda().eq(SystemConfig::getConfigKey, systemConfigKey.getKey());
		SystemConfig existingConfig = this.getOne(wrapper);

		SystemConfig systemConfig = new SystemConfig();
		systemConfig.setConfigKey(systemConfigKey.getKey());
		systemConfig.setConfigValue(configValue);
		if (existingConfig != null) {
			systemConfig.setId(existingConfig.getId());
		}
		this.saveSystemConfig(systemConfig);
	}

	/**
	 * 存储配置对象(任何Java对象数据)
	 */
	@Override
	public void putConfigObject(SystemConfigKey systemConfigKey, Object configValue) {
		// 校验
		if (configValue instanceof AliyunOssProperties) {
			// Each branch validates first, then replaces the secret field with
			// SecurityUtil.encrypt output, so only encrypted secrets reach the JSON below. The
			// caller's object is changed in place and keeps the encrypted value afterwards.
			AliyunOssProperties aliyunOssProperties = (AliyunOssProperties) configValue;
			aliyunOssUpload.validateStorage(aliyunOssProperties);
			aliyunOssProperties.setAccessKeySecret(SecurityUtil.encrypt(aliyunOssProperties.getAccessKeySecret()));
		} else if (configValue instanceof TencentCosProperties) {
			TencentCosProperties tencentCosProperties = (TencentCosProperties) configValue;
			tencentCosUploader.validate(tencentCosProperties);
			tencentCosProperties.setSecretKey(SecurityUtil.encrypt(tencentCosProperties.getSecretKey()));
		} else if (configValue instanceof HuaweiObsProperties) {
			HuaweiObsProperties huaweiObsProperties = (HuaweiObsProperties) configValue;
			huaweiObsUploader.validate(huaweiObsProperties);
			huaweiObsProperties.setAccessKeySecret(SecurityUtil.encrypt(huaweiObsProperties.getAccessKeySecret()));
		} else if (configValue instanceof S3ObjectProperties) {
			S3ObjectProperties s3ObjectProperties = (S3ObjectProperties) configValue;
			s3ObjectUploader.validate(s3ObjectProperties);
			s3ObjectProperties.setSecretKey(SecurityUtil.encrypt(s3ObjectProperties.getSecretKey()));
		} else if (configValue instanceof WikiStorageProperties) {
			WikiStorageProperties storageProperties = (WikiStorageProperties) configValue;
			// Storage settings are validated only when the type is DISK; other storage types are
			// stored without a check.
			if (Objects.equals(StorageType.DISK.getCode(), storageProperties.getFileStorageType())) {
				diskUploader.validateStorage(storageProperties);
			}
		} else if (configValue instanceof SsoLoginProperties) {
			SsoLoginProperties ssoLoginProperties = (SsoLoginProperties) configValue;
			ssoLoginProperties.setLdapPassword(SecurityUtil.encrypt(ssoLoginProperties.getLdapPassword()));
		} else if (configValue instanceof AiSettingProperties) {
			// All ten chat, vector and rerank secrets are encrypted here; loadSystemOptions,
			// refreshAiSetting and the AI branch of saveSystemOptions handle the same ten fields,
			// so a new secret field must be added in each of those places.
			AiSettingProperties aiSettingProperties = (AiSettingProperties) configValue;
			aiSettingProperties.setChatFangZhouApiKey(SecurityUtil.encrypt(aiSettingProperties.getChatFangZhouApiKey()));
			aiSettingProperties.setChatBaiLianApiKey(SecurityUtil.encrypt(aiSettingProperties.getChatBaiLianApiKey()));
			aiSettingProperties.setChatQianFanSecretKey(SecurityUtil.encrypt(aiSettingProperties.getChatQianFanSecretKey()));
			aiSettingProperties.setChatOpenaiApiSecret(SecurityUtil.encrypt(aiSettingProperties.getChatOpenaiApiSecret()));
			aiSettingProperties.setVectorFangZhouApiKey(SecurityUtil.encrypt(aiSettingProperties.getVectorFangZhouApiKey()));
			aiSettingProperties.setVectorBaiLianApiKey(SecurityUtil.encrypt(aiSettingProperties.getVectorBaiLianApiKey()));
			aiSettingProperties.setVectorQianFanSecretKey(SecurityUtil.encrypt(aiSettingProperties.getVectorQianFanSecretKey()));
			aiSettingProperties.setVectorOpenaiApiSecret(SecurityUtil.encrypt(aiSettingProperties.getVectorOpenaiApiSecret()));
			aiSettingProperties.setRerankQianFanSecretKey(SecurityUtil.encrypt(aiSettingProperties.getRerankQianFanSecretKey()));
			aiSettingProperties.setRerankBaiLianApiKey(SecurityUtil.encrypt(aiSettingProperties.getRerankBaiLianApiKey()));
		}
		// Objects of any other type are serialized as they are, with no validation or encryption.
		this.putConfigString(systemConfigKey, JSON.toJSONString(configValue));
	}

	/**
	 * 获取平台配置
	 */
	@Override
	public SystemConfigVo loadSystemOptions(boolean isRefreshTable) {
		// Starts empty, so a failing read leaves every section at its default instead of aborting
		// startup.
		Map<String, SystemConfig> map = Collections.emptyMap();
		try {
			// Collectors.toMap throws on duplicate keys, so two rows with the same key send the
			// catch below into the all-defaults path for every section.
			map = this.list().stream().collect(Collectors.toMap(SystemConfig::getConfigKey, Function.identity()));
		} catch (Exception e) {
			log.info("load system config failed.");
		}
		// A missing row or blank value yields a new default object; JSON that fails to parse is
		// not caught in parseConfigOrDefault and propagates to the caller.
		AliyunOssProperties aliyunOss = this.parseConfigOrDefault(map.get(SystemConfigKey.WIKI_ALIYUN_OSS_CONFIG.getKey()),
				AliyunOssProperties.class, new AliyunOssProperties());
		TencentCosProperties tencentCos = this.parseConfigOrDefault(map.get(SystemConfigKey.WIKI_TENCENT_COS_CONFIG.getKey()),
				TencentCosProperties.class, new TencentCosProperties());
		HuaweiObsProperties huaweiObs = this.parseConfigOrDefault(map.get(SystemConfigKey.WIKI_HUAWEI_OBS_CONFIG.getKey()),
				HuaweiObsProperties.class, new HuaweiObsProperties());
		S3ObjectProperties s3Object = this.parseConfigOrDefault(map.get(SystemConfigKey.WIKI_S3_OBJECT_CONFIG.getKey()),
				S3ObjectProperties.class, new S3ObjectProperties());
		WikiStorageProperties wikiStorage = this.parseConfigOrDefault(map.get(SystemConfigKey.WIKI_FILE_STORAGE_CONFIG.getKey()),
				WikiStorageProperties.class, new WikiStorageProperties());
		SsoLoginProperties ssoLogin = this.parseConfigOrDefault(map.get(SystemConfigKey.SSO_LOGIN_CONFIG.getKey()),
				SsoLoginProperties.class, new SsoLoginProperties());
		SsoHttpLoginProperties ssoHttpLogin = this.parseConfigOrDefault(map.get(SystemConfigKey.SSO_HTTP_LOGIN_CONFIG.getKey()),
				SsoHttpLoginProperties.class, new SsoHttpLoginProperties());
		SsoWebsiteLoginProperties ssoWebsiteLogin = this.parseConfigOrDefault(map.get(SystemConfigKey.SSO_WEBSITE_LOGIN_CONFIG.getKey()),
				SsoWebsiteLoginProperties.class, new SsoWebsiteLoginProperties());
		WikiSettingProperties wikiSetting = this.parseConfigOrDefault(map.get(SystemConfigKey.WIKI_SETTING.getKey()),
				WikiSettingProperties.class, new WikiSettingProperties());
		SystemSettingProperties systemSetting = this.parseConfigOrDefault(map.get(SystemConfigKey.SYSTEM_SETTING.getKey()),
				SystemSettingProperties.class, new SystemSettingProperties());
		AiSettingProperties aiSetting = this.parseConfigOrDefault(map.get(SystemConfigKey.AI_SETTING.getKey()),
				AiSettingProperties.class, new AiSettingProperties());
		RegisterConfigProperties registerConfig = this.parseConfigOrDefault(map.get(SystemConfigKey.SYSTEM_REGISTER_CONFIG.getKey()),
				RegisterConfigProperties.class, new RegisterConfigProperties());
		AttachMenuProperties attachMenu = this.parseConfigOrDefault(map.get(SystemConfigKey.ATTACH_MENU_CONFIG.getKey()),
				AttachMenuProperties.class, new AttachMenuProperties());

		// 解密
		aliyunOss.setAccessKeySecret(SecurityUtil.decrypt(aliyunOss.getAccessKeySecret(), isRefreshTable));
		// Each secret is decrypted with the caller's isRefreshTable flag; resetConfigs passes
		// false, the same value that the refresh methods and saveSystemOptions pass.
		huaweiObs.setAccessKeySecret(SecurityUtil.decrypt(huaweiObs.getAccessKeySecret(), isRefreshTable));
		tencentCos.setSecretKey(SecurityUtil.decrypt(tencentCos.getSecretKey(), isRefreshTable));
		s3Object.setSecretKey(SecurityUtil.decrypt(s3Object.getSecretKey(), isRefreshTable));
		ssoLogin.setLdapPassword(SecurityUtil.decrypt(ssoLogin.getLdapPassword(), isRefreshTable));
		aiSetting.setChatFangZhouApiKey(SecurityUtil.decrypt(aiSetting.getChatFangZhouApiKey(), isRefreshTable));
		aiSetting.setChatBaiLianApiKey(SecurityUtil.decrypt(aiSetting.getChatBaiLianApiKey(), isRefreshTable));
		aiSetting.setChatQianFanSecretKey(SecurityUtil.decrypt(aiSetting.getChatQianFanSecretKey(), isRefreshTable));
		aiSetting.setChatOpenaiApiSecret(SecurityUtil.decrypt(aiSetting.getChatOpenaiApiSecret(), isRefreshTable));
		aiSetting.setVectorFangZhouApiKey(SecurityUtil.decrypt(aiSetting.getVectorFangZhouApiKey(), isRefreshTable));
		aiSetting.setVectorBaiLianApiKey(SecurityUtil.decrypt(aiSetting.getVectorBaiLianApiKey(), isRefreshTable));
		aiSetting.setVectorQianFanSecretKey(SecurityUtil.decrypt(aiSetting.getVectorQianFanSecretKey(), isRefreshTable));
		aiSetting.setVectorOpenaiApiSecret(SecurityUtil.decrypt(aiSetting.getVectorOpenaiApiSecret(), isRefreshTable));
		aiSetting.setRerankQianFanSecretKey(SecurityUtil.decrypt(aiSetting.getRerankQianFanSecretKey(), isRefreshTable));
		aiSetting.setRerankBaiLianApiKey(SecurityUtil.decrypt(aiSetting.getRerankBaiLianApiKey(), isRefreshTable));
		// 将深度思考开关的取值显式写回
		aiSetting.setEnableDeepThink(aiSetting.isEnableDeepThink());

		// 由启用项推导Office禁用项, 并设置授权范围默认值
		systemSetting.setDisableOfficeCopy(systemSetting.isEnableOfficeCopy() ? 0 : 1);
		// The stored settings hold enable flags, and the returned object also carries the inverse
		// as 0/1 disable flags: enableOfficeDownload true gives disableOfficeDownload 0, and false
		// gives 1.
		systemSetting.setDisableOfficeDownload(systemSetting.isEnableOfficeDownload() ? 0 : 1);
		systemSetting.setDisableOfficePrint(systemSetting.isEnableOfficePrint() ? 0 : 1);
		// A blank auth range falls back to "spaceEditor", so readers never see an empty range.
		systemSetting.setOnlyOfficeAuthRange(StringUtils.defaultIfBlank(systemSetting.getOnlyOfficeAuthRange(), "spaceEditor"));

		SystemConfigVo returnVo = new SystemConfigVo();
		returnVo.setSsoLogin(ssoLogin);
		returnVo.setSsoWebsiteLogin(ssoWebsiteLogin);
		returnVo.setSsoHttpLogin(ssoHttpLogin);
		returnVo.setAliyunOss(aliyunOss);
		returnVo.setTencentCos(tencentCos);
		returnVo.setHuaweiObs(huaweiObs);
		returnVo.setS3Object(s3Object);
		returnVo.setWikiStorage(wikiStorage);
		returnVo.setWikiSetting(wikiSetting);
		returnVo.setSystemSetting(systemSetting);
		returnVo.setAiSetting(aiSetting);
		returnVo.setRegisterConfig(registerConfig);
		returnVo.setAttachMenu(attachMenu);
		return returnVo;
	}

	/**
	 * 保存系统配置
	 */
	@Transactional(rollbackFor = Exception.class)
	@Override
	public void saveSystemOptions(SystemConfigVo returnVo) {
		// Each section is saved only when present, so a request carrying one section leaves the
		// others as stored. Every putConfigObject call reloads its own holder section through
		// saveSystemConfig.
		if (returnVo.getWikiStorage() != null) {
			this.putConfigObject(SystemConfigKey.WIKI_FILE_STORAGE_CONFIG, returnVo.getWikiStorage());
		}
		if (returnVo.getAliyunOss() != null) {
			// 校验
			this.validateFileServerDomain(returnVo.getAliyunOss().getFileServerDomain());
			
			// When SecurityUtil.isUnRead accepts the submitted secret, the stored encrypted one is
			// decrypted and put in its place; putConfigObject then encrypts it again, so the
			// stored secret is kept. Without a stored row the submitted value is kept.
			if (SecurityUtil.isUnRead(returnVo.getAliyunOss().getAccessKeySecret())) {
				AliyunOssProperties oldConfig = this.getConfigAs(SystemConfigKey.WIKI_ALIYUN_OSS_CONFIG, AliyunOssProperties.class);
				if (oldConfig != null) {
					String oldAccessKeySecret = SecurityUtil.decrypt(oldConfig.getAccessKeySecret(), false);
					returnVo.getAliyunOss().setAccessKeySecret(oldAccessKeySecret);
				}
			}
			this.putConfigObject(SystemConfigKey.WIKI_ALIYUN_OSS_CONFIG, returnVo.getAliyunOss());
		}
		if (returnVo.getTencentCos() != null) {
			// 校验
			this.validateFileServerDomain(returnVo.getTencentCos().getFileServerDomain());
			
			if (SecurityUtil.isUnRead(returnVo.getTencentCos().getSecretKey())) {
				TencentCosProperties oldConfig = this.getConfigAs(SystemConfigKey.WIKI_TENCENT_COS_CONFIG, TencentCosProperties.class);
				if (oldConfig != null) {
					String oldSecretKey = SecurityUtil.decrypt(oldConfig.getSecretKey(), false);
					returnVo.getTencentCos().setSecretKey(oldSecretKey);
				}
			}
			this.putConfigObject(SystemConfigKey.WIKI_TENCENT_COS_CONFIG, returnVo.getTencentCos());
		}
		if (returnVo.getHuaweiObs() != null) {
			// 校验
			this.validateFileServerDomain(returnVo.getHuaweiObs().getFileServerDomain());
			
			if (SecurityUtil.isUnRead(returnVo.getHuaweiObs().getAccessKeySecret())) {
				HuaweiObsProperties oldConfig = this.getConfigAs(SystemConfigKey.WIKI_HUAWEI_OBS_CONFIG, HuaweiObsProperties.class);
				if (oldConfig != null) {
					String oldAccessKeySecret = SecurityUtil.decrypt(oldConfig.getAccessKeySecret(), false);
					returnVo.getHuaweiObs().setAccessKeySecret(oldAccessKeySecret);
				}
			}
			this.putConfigObject(SystemConfigKey.WIKI_HUAWEI_OBS_CONFIG, returnVo.getHuaweiObs());
		}
		if (returnVo.getS3Object() != null) {
			// 校验
			this.validateFileServerDomain(returnVo.getS3Object().getFileServerDomain());
			
			if (SecurityUtil.isUnRead(returnVo.getS3Object().getSecretKey())) {
				S3ObjectProperties oldConfig = this.getConfigAs(SystemConfigKey.WIKI_S3_OBJECT_CONFIG, S3ObjectProperties.class);
				if (oldConfig != null) {
					String oldSecretKey = SecurityUtil.decrypt(oldConfig.getSecretKey(), false);
					returnVo.getS3Object().setSecretKey(oldSecretKey);
				}
			}
			this.putConfigObject(SystemConfigKey.WIKI_S3_OBJECT_CONFIG, returnVo.getS3Object());
		}
		// Same keep-the-stored-secret step as the storage sections, for the LDAP password.
		if (returnVo.getSsoLogin() != null) {
			if (SecurityUtil.isUnRead(returnVo.getSsoLogin().getLdapPassword())) {
				SsoLoginProperties oldConfig = this.getConfigAs(SystemConfigKey.SSO_LOGIN_CONFIG, SsoLoginProperties.class);
				if (oldConfig != null) {
					String oldLdapPassword = SecurityUtil.decrypt(oldConfig.getLdapPassword(), false);
					returnVo.getSsoLogin().setLdapPassword(oldLdapPassword);
				}
			}
			this.putConfigObject(SystemConfigKey.SSO_LOGIN_CONFIG, returnVo.getSsoLogin());
		}
		if (returnVo.getSsoHttpLogin() != null) {
			this.putConfigObject(SystemConfigKey.SSO_HTTP_LOGIN_CONFIG, returnVo.getSsoHttpLogin());
		}
		if (returnVo.getSsoWebsiteLogin() != null) {
			this.putConfigObject(SystemConfigKey.SSO_WEBSITE_LOGIN_CONFIG, returnVo.getSsoWebsiteLogin());
		}
		if (returnVo.getWikiSetting() != null) {
			// This checks the AI section already in the table, not the one in this request,
			// because the AI branch below runs later; AI settings saved in the same request are
			// not yet visible to it.
			this.validateAiProduct(returnVo.getWikiSetting());
			this.putConfigObject(SystemConfigKey.WIKI_SETTING, returnVo.getWikiSetting());
		}
		if (returnVo.getSystemSetting() != null) {
			// Runs before putConfigObject so the stored URL is already normalized; it may throw
			// and cancel the rest of the save.
			this.normalizeOnlyOfficeUrl(returnVo.getSystemSetting());
			this.putConfigObject(SystemConfigKey.SYSTEM_SETTING, returnVo.getSystemSetting());
		}
		if (returnVo.getAiSetting() != null) {
			AiSettingProperties aiSetting = returnVo.getAiSetting();
			// Read before this request's AI section is written; null means AI settings are being
			// saved for the first time.
			AiSettingProperties oldAiSetting = this.getConfigAs(SystemConfigKey.AI_SETTING, AiSettingProperties.class);
			if (oldAiSetting != null) {
				// decryptIfUnRead is handed the new value and the stored encrypted value for each
				// of the ten secrets; its result replaces the field, and putConfigObject encrypts
				// it again.
				aiSetting.setChatFangZhouApiKey(SecurityUtil.decryptIfUnRead(aiSetting.getChatFangZhouApiKey(), oldAiSetting.getChatFangZhouApiKey()));
				aiSetting.setChatBaiLianApiKey(SecurityUtil.decryptIfUnRead(aiSetting.getChatBaiLianApiKey(), oldAiSetting.getChatBaiLianApiKey()));
				aiSetting.setChatQianFanSecretKey(SecurityUtil.decryptIfUnRead(aiSetting.getChatQianFanSecretKey(), oldAiSetting.getChatQianFanSecretKey()));
				aiSetting.setChatOpenaiApiSecret(SecurityUtil.decryptIfUnRead(aiSetting.getChatOpenaiApiSecret(), oldAiSetting.getChatOpenaiApiSecret()));
				aiSetting.setVectorFangZhouApiKey(SecurityUtil.decryptIfUnRead(aiSetting.getVectorFangZhouApiKey(), oldAiSetting.getVectorFangZhouApiKey()));
				aiSetting.setVectorBaiLianApiKey(SecurityUtil.decryptIfUnRead(aiSetting.getVectorBaiLianApiKey(), oldAiSetting.getVectorBaiLianApiKey()));
				aiSetting.setVectorQianFanSecretKey(SecurityUtil.decryptIfUnRead(aiSetting.getVectorQianFanSecretKey(), oldAiSetting.getVectorQianFanSecretKey()));
				aiSetting.setVectorOpenaiApiSecret(SecurityUtil.decryptIfUnRead(aiSetting.getVectorOpenaiApiSecret(), oldAiSetting.getVectorOpenaiApiSecret()));
				aiSetting.setRerankQianFanSecretKey(SecurityUtil.decryptIfUnRead(aiSetting.getRerankQianFanSecretKey(), oldAiSetting.getRerankQianFanSecretKey()));
				aiSetting.setRerankBaiLianApiKey(SecurityUtil.decryptIfUnRead(aiSetting.getRerankBaiLianApiKey(), oldAiSetting.getRerankBaiLianApiKey()));
			}
			boolean vectorEnable = aiSetting.vectorEnable();
			// 向量模型没启用,也没启用全文搜索
			if (!vectorEnable && !Objects.equals(aiSetting.getSearchMode(), "text")) {
				throw new AssertionException(ErrorMessage.VECTOR_MODEL_DISABLED);
			}
			// Always false on a first save, because isVectorConfigChanged returns false when there
			// is no stored setting.
			boolean isVectorUpdate = isVectorConfigChanged(oldAiSetting, aiSetting);
			if (vectorEnable && (oldAiSetting == null || isVectorUpdate)) {
				// The connection is tested with the plain secrets, before putConfigObject encrypts
				// this same object in place; it runs on a first save or on a real change, never on
				// an unchanged resave.
				vectorService.checkConnection(aiSetting);
			}
			this.putConfigObject(SystemConfigKey.AI_SETTING, returnVo.getAiSetting());
			// Providers are rebuilt after the write, since the save reloads the holder's AI
			// section.
			AiProviderRegistry.reinitProviders();
			if (vectorEnable) {
				EmbeddingServiceRegistry.initActiveService();
				vectorService.initClient();
				// The page cache is refreshed only on a changed vector setup, not on a first save,
				// because isVectorUpdate is false then.
				if (isVectorUpdate) {
					aiPageService.refreshPageCache();
				}
			}
		}
		if (returnVo.getRegisterConfig() != null) {
			this.putConfigObject(SystemConfigKey.SYSTEM_REGISTER_CONFIG, returnVo.getRegisterConfig());
		}
		if (returnVo.getAttachMenu() != null) {
			this.putConfigObject(SystemConfigKey.ATTACH_MENU_CONFIG, returnVo.getAttachMenu());
		}
	}

	/**
	 * 检查向量配置是否改变
	 *
	 * @param oldAiSetting 旧的ai配置
	 * @param newAiSetting 新的ai配置
	 */
	private boolean isVectorConfigChanged(AiSettingProperties oldAiSetting, AiSettingProperties newAiSetting) {
		// No stored setting counts as "not changed"; saveSystemOptions covers the first-save case
		// with its own null check.
		if (oldAiSetting == null) {
			return false;
		}
		// A new vector-store host or port is always a change, whatever the model settings are.
		boolean isVectorUpdate = !Objects.equals(newAiSetting.getMilvusHost(), oldAiSetting.getMilvusHost()) || !Objects.equals(newAiSetting.getMilvusPort(), oldAiSetting.getMilvusPort());
		// 向量模型配置改变时也视为需要更新
		if (!isVectorUpdate && StringUtils.isNotBlank(oldAiSetting.getVectorProduct())) {
			boolean changeAiProvider = !Objects.equals(newAiSetting.getVectorProduct(), oldAiSetting.getVectorProduct());
			if (changeAiProvider) {
				isVectorUpdate = true;
			} else if (Objects.equals(newAiSetting.getVectorProduct(), AiProvider.FANGZHOU.getValue())) {
				isVectorUpdate = !Objects.equals(newAiSetting.getVectorFangZhouEndpointId(), oldAiSetting.getVectorFangZhouEndpointId());
			} else if (Objects.equals(newAiSetting.getVectorProduct(), AiProvider.BAILIAN.getValue())) {
				isVectorUpdate = !Objects.equals(newAiSetting.getVectorBaiLianModel(), oldAiSetting.getVectorBaiLianModel());
			} else if (Objects.equals(newAiSetting.getVectorProduct(), AiProvider.QIANFAN.getValue())) {
				isVectorUpdate = !Objects.equals(newAiSetting.getVectorQianFanModel(), oldAiSetting.getVectorQianFanModel());
			}
		}
		return isVectorUpdate;
	}

	/**
	 * 校验AI配置是否正确(ai提供商配置)
	 */
	private void validateAiProduct(WikiSettingProperties wikiSetting) {
		// A blank aiProduct means the wiki does not use AI, so the stored AI section is not
		// checked.
		if (StringUtils.isBlank(wikiSetting.getAiProduct())) {
			return;
		}
		AiSettingProperties aiSetting = this.getConfigAs(SystemConfigKey.AI_SETTING, AiSettingProperties.class);
		// Both a chat and a vector product must be stored, even when the vector model is off, or
		// CONFIG_AI_PRODUCT_FIRST is thrown.
		if (aiSetting == null || StringUtils.isAnyBlank(aiSetting.getChatProduct(), aiSetting.getVectorProduct())) {
			throw new AssertionException(ErrorMessage.CONFIG_AI_PRODUCT_FIRST);
		}
		// 校验对话模型是否配置
		if (Objects.equals(aiSetting.getChatProduct(), AiProvider.FANGZHOU.getValue())) {
			if (StringUtils.isAnyBlank(aiSetting.getChatFangZhouApiKey(), aiSetting.getChatFangZhouEndpointId())) {
				throw new AssertionException(ErrorMessage.CONFIG_AI_PRODUCT_FIRST);
			}
		} else if (Objects.equals(aiSetting.getChatProduct(), AiProvider.BAILIAN.getValue())) {
			if (StringUtils.isAnyBlank(aiSetting.getChatBaiLianApiKey(), aiSetting.getChatBaiLianModel())) {
				throw new AssertionException(ErrorMessage.CONFIG_AI_PRODUCT_FIRST);
			}
		} else if (Objects.equals(aiSetting.getChatProduct(), AiProvider.QIANFAN.getValue())) {
			if (StringUtils.isAnyBlank(aiSetting.getChatQianFanAccessKey(), aiSetting.getChatQianFanSecretKey(), aiSetting.getChatQianFanModel())) {
				throw new AssertionException(ErrorMessage.CONFIG_AI_PRODUCT_FIRST);
			}
		}
		// 如果启用了向量模型,校验向量模型是否配置
		if (aiSetting.vectorEnable()) {
			if (StringUtils.isBlank(aiSetting.getMilvusHost()) || aiSetting.getMilvusPort() == null) {
				throw new AssertionException(ErrorMessage.CONFIG_AI_PRODUCT_FIRST);
			}
			if (Objects.equals(aiSetting.getVectorProduct(), AiProvider.FANGZHOU.getValue())) {
				if (StringUtils.isAnyBlank(aiSetting.getVectorFangZhouApiKey(), aiSetting.getVectorFangZhouEndpointId())) {
					throw new AssertionException(ErrorMessage.CONFIG_AI_PRODUCT_FIRST);
				}
			} else if (Objects.equals(aiSetting.getVectorProduct(), AiProvider.BAILIAN.getValue())) {
				if (StringUtils.isAnyBlank(aiSetting.getVectorBaiLianModel(), aiSetting.getVectorBaiLianApiKey())) {
					throw new AssertionException(ErrorMessage.CONFIG_AI_PRODUCT_FIRST);
				}
			} else if (Objects.equals(aiSetting.getVectorProduct(), AiProvider.QIANFAN.getValue())) {
				if (StringUtils.isAnyBlank(aiSetting.getVectorQianFanAccessKey(), aiSetting.getVectorQianFanSecretKey(), aiSetting.getVectorQianFanModel())) {
					throw new AssertionException(ErrorMessage.CONFIG_AI_PRODUCT_FIRST);
				}
			}
		}
	}

	/**
	 * 校验域名
	 */
	private void validateFileServerDomain(String domain) {
		// StringUtils.startsWith is false for null, so a missing domain is rejected like a wrong
		// scheme.
		if (!StringUtils.startsWith(domain, "http")) {
			throw new AssertionException(ErrorMessage.DOMAIN_MUST_START_WITH_HTTP);
		}
	}

	/**
	 * 保存文档地址时去除文档服务器地址右边的斜线
	 */
	private void normalizeOnlyOfficeUrl(SystemSettingProperties systemSetting) {
		// Only an explicit false skips the checks; a null enable flag is treated as enabled.
		if (systemSetting.getOnlyOfficeEnable() != null && !systemSetting.getOnlyOfficeEnable()) {
			return;
		}
		if (StringUtils.isBlank(systemSetting.getOnlyOfficeUrl())) {
			return;
		}
		if (!systemSetting.getOnlyOfficeUrl().startsWith("http")) {
			throw new AssertionException(ErrorMessage.ONLY_OFFICE_URL_MUST_START_WITH_HTTP);
		}
		systemSetting.setOnlyOfficeUrl(StringUtils.removeEnd(systemSetting.getOnlyOfficeUrl(), "/"));
	}

	/**
	 * 调用远程接口验证授权码
	 */
	@Override
	public boolean hasConfigKey(String authCode) {
		// The auth code goes in a JSON body posted with Hutool HttpUtil; the response is parsed as
		// an ApiResult whose data is an Integer.
		JSONObject param = new JSONObject();
		param.put("authCode", authCode);
		String result = HttpUtil.post("https://license.example/doc-wiki/open-api/payment/validateAuthCode", param);
		log.info("validate auth code result: {}", result);
		ApiResult<Integer> apiResult = JSON.parseObject(result, new TypeReference<ApiResult<Integer>>() {
		});
		// A null parse or a non-ok result means invalid; otherwise the code is valid only when
		// data equals 1, so 0 or null also return false.
		if (apiResult == null || !apiResult.isOk()) {
			return false;
		}
		return Objects.equals(apiResult.getData(), 1);
	}

	/**
	 * 解析配置
	 */
	private <T> T parseConfigOrDefault(SystemConfig config, Class<T> clazz, T defaultValue) {
		// Unlike getConfigAs, a parse error here is not caught and propagates to
		// loadSystemOptions.
		if (config == null || StringUtils.isBlank(config.getConfigValue())) {
			return defaultValue;
		}
		return JSON.parseObject(config.getConfigValue(), clazz);
	}

	/**
	 * 初始化缓存中的配置
	 */
	@Override
	public void resetConfigs() {
		// Every section is loaded in one table read, pushed into the holder, and then refreshCache
		// runs once at the end.
		SystemConfigVo systemOptions = this.loadSystemOptions(false);
		SystemConfigHolder.setAliyunOss(systemOptions.getAliyunOss());
		SystemConfigHolder.setTencentCos(systemOptions.getTencentCos());
		SystemConfigHolder.setHuaweiObs(systemOptions.getHuaweiObs());
		SystemConfigHolder.setWikiStorage(systemOptions.getWikiStorage());
		SystemConfigHolder.setS3Object(systemOptions.getS3Object());
		SystemConfigHolder.setSsoHttpLogin(systemOptions.getSsoHttpLogin());
		SystemConfigHolder.setSsoLogin(systemOptions.getSsoLogin());
		SystemConfigHolder.setSsoWebsiteLogin(systemOptions.getSsoWebsiteLogin());
		SystemConfigHolder.setWikiSetting(systemOptions.getWikiSetting());
		SystemConfigHolder.setSystemSetting(systemOptions.getSystemSetting());
		SystemConfigHolder.setAiSetting(systemOptions.getAiSetting());
		SystemConfigHolder.setRegisterConfig(systemOptions.getRegisterConfig());
		SystemConfigHolder.setAttachMenu(systemOptions.getAttachMenu());
		SystemConfigHolder.refreshCache();
	}

	/**
	 * 记录配置项对应任务的执行时间: 12小时内执行过返回false, 否则写入当前时间并返回是否写入成功
	 */
	@Transactional(rollbackFor = Exception.class)
	@Override
	public boolean isConfigSet(SystemConfigKey configKey) {
		// Reuses the table as a task marker: the value holds the last run time, and modified is
		// what the twelve-hour test reads.
		String configKeyData = configKey.getKey();
		SystemConfig trustedIpsConfig = this.getOne(new LambdaQueryWrapper<SystemConfig>()
				.eq(SystemConfig::getConfigKey, configKeyData));
		// 12小时内执行过则跳过
		if (trustedIpsConfig != null && DateTime.now().between(trustedIpsConfig.getModified(), DateUnit.HOUR) < 12) {
			return false;
		}

		boolean result = false;
		// 仅当上次执行已超过12小时才更新
		if (trustedIpsConfig != null) {
			// The lt condition on modified is checked again in the UPDATE itself, so if two
			// callers pass the check above, only the one whose update hits the row gets true.
			LambdaUpdateWrapper<SystemConfig> updateWrapper = new LambdaUpdateWrapper<SystemConfig>()
					.set(SystemConfig::getConfigValue, DateTime.now().toString())
					.set(SystemConfig::getModified, new Date())
					.eq(SystemConfig::getId, trustedIpsConfig.getId())
					.lt(SystemConfig::getModified, DateTime.now().offset(DateField.HOUR, -12));
			result = this.update(updateWrapper);
		} else {
			// First run for this key: a marker row is inserted; a failing insert is logged and
			// yields false.
			try {
				// 之前没执行,插入一条当前时间记录
				SystemConfig systemConfig = new SystemConfig();
				systemConfig.setConfigKey(configKeyData);
				systemConfig.setConfigValue(DateTime.now().toString());
				systemConfig.setModified(new Date());
				systemConfig.setCreated(new Date());
				systemConfig.setYn(1);
				result = this.save(systemConfig);
			} catch (Exception e) {
				log.error("存储任务数据异常：{}", e.getMessage());
			}
		}
		return result;
	}

	/**
	 * 更新配置
	 */
	public void refreshConfigByKey(String configKey) {
		// Each known key reloads just its own holder section; an unknown key skips all branches
		// and only refreshCache runs.
		if (SystemConfigKey.WIKI_ALIYUN_OSS_CONFIG.getKey().equals(configKey)) {
			this.refreshAliyunOss();
		} else if (SystemConfigKey.WIKI_TENCENT_COS_CONFIG.getKey().equals(configKey)) {
			this.refreshTencentCos();
		} else if (SystemConfigKey.WIKI_HUAWEI_OBS_CONFIG.getKey().equals(configKey)) {
			this.refreshHuaweiObs();
		}  else if (SystemConfigKey.WIKI_S3_OBJECT_CONFIG.getKey().equals(configKey)) {
			this.refreshS3Object();
		} else if (SystemConfigKey.WIKI_FILE_STORAGE_CONFIG.getKey().equals(configKey)) {
			this.refreshWikiStorage();
		} else if (SystemConfigKey.SSO_LOGIN_CONFIG.getKey().equals(configKey)) {
			// The LDAP section is reloaded through reloadConfigs, which decrypts the password like
			// the other secret-bearing refreshes.
			this.reloadConfigs();
		} else if (SystemConfigKey.SSO_HTTP_LOGIN_CONFIG.getKey().equals(configKey)) {
			this.refreshSsoHttpLogin();
		} else if (SystemConfigKey.SSO_WEBSITE_LOGIN_CONFIG.getKey().equals(configKey)) {
			this.refreshSsoWebsiteLogin();
		} else if (SystemConfigKey.WIKI_SETTING.getKey().equals(configKey)) {
			this.refreshWikiSetting();
		} else if (SystemConfigKey.SYSTEM_SETTING.getKey().equals(configKey)) {
			this.refreshSystemSetting();
		} else if (SystemConfigKey.AI_SETTING.getKey().equals(configKey)) {
			this.refreshAiSetting();
		} else if (SystemConfigKey.SYSTEM_REGISTER_CONFIG.getKey().equals(configKey)) {
			this.refreshRegisterConfig();
		} else if (SystemConfigKey.ATTACH_MENU_CONFIG.getKey().equals(configKey)) {
			this.refreshAttachMenu();
		}
		SystemConfigHolder.refreshCache();
	}

	public void refreshAliyunOss() {
		// A missing or unparsable row yields a new default object, so the holder never gets null;
		// the secret is decrypted with false, the same value resetConfigs passes.
		AliyunOssProperties config = Optional.ofNullable(this.getConfigAs(SystemConfigKey.WIKI_ALIYUN_OSS_CONFIG, AliyunOssProperties.class))
				.orElse(new AliyunOssProperties());
		config.setAccessKeySecret(SecurityUtil.decrypt(config.getAccessKeySecret(), false));
		SystemConfigHolder.setAliyunOss(config);
	}
	
	public void refreshTencentCos() {
		TencentCosProperties config = Optional.ofNullable(this.getConfigAs(SystemConfigKey.WIKI_TENCENT_COS_CONFIG, TencentCosProperties.class))
				.orElse(new TencentCosProperties());
		config.setSecretKey(SecurityUtil.decrypt(config.getSecretKey(), false));
		SystemConfigHolder.setTencentCos(config);
	}

	public void refreshHuaweiObs() {
		HuaweiObsProperties config = Optional.ofNullable(this.getConfigAs(SystemConfigKey.WIKI_HUAWEI_OBS_CONFIG, HuaweiObsProperties.class))
				.orElse(new HuaweiObsProperties());
		config.setAccessKeySecret(SecurityUtil.decrypt(config.getAccessKeySecret(), false));
		SystemConfigHolder.setHuaweiObs(config);
	}
	
	public void refreshS3Object() {
		S3ObjectProperties config = Optional.ofNullable(this.getConfigAs(SystemConfigKey.WIKI_S3_OBJECT_CONFIG, S3ObjectProperties.class))
				.orElse(new S3ObjectProperties());
		config.setSecretKey(SecurityUtil.decrypt(config.getSecretKey(), false));
		SystemConfigHolder.setS3Object(config);
	}
	
	public void refreshWikiStorage() {
		// No secret fields here, so the stored object goes to the holder as parsed, or a default
		// when absent.
		SystemConfigHolder.setWikiStorage(Optional.ofNullable(this.getConfigAs(SystemConfigKey.WIKI_FILE_STORAGE_CONFIG, WikiStorageProperties.class))
				.orElse(new WikiStorageProperties()));
	}
	
	@Override
	public void reloadConfigs() {
		// Same load-or-default step as the storage refreshes; only the LDAP password needs
		// decrypting.
		SsoLoginProperties ssoLoginProperties = Optional.ofNullable(this.getConfigAs(SystemConfigKey.SSO_LOGIN_CONFIG, SsoLoginProperties.class))
				.orElse(new SsoLoginProperties());
		ssoLoginProperties.setLdapPassword(SecurityUtil.decrypt(ssoLoginProperties.getLdapPassword(), false));
		SystemConfigHolder.setSsoLogin(ssoLoginProperties);
	}
	
	public void refreshSsoHttpLogin() {
		// Holds no secret field, so it is stored as parsed or as a new default.
		SystemConfigHolder.setSsoHttpLogin(Optional.ofNullable(this.getConfigAs(SystemConfigKey.SSO_HTTP_LOGIN_CONFIG, SsoHttpLoginProperties.class))
				.orElse(new SsoHttpLoginProperties()));
	}
	
	public void refreshSsoWebsiteLogin() {
		SystemConfigHolder.setSsoWebsiteLogin(Optional.ofNullable(this.getConfigAs(SystemConfigKey.SSO_WEBSITE_LOGIN_CONFIG, SsoWebsiteLoginProperties.class))
				.orElse(new SsoWebsiteLoginProperties()));
	}
	
	public void refreshWikiSetting() {
		SystemConfigHolder.setWikiSetting(Optional.ofNullable(this.getConfigAs(SystemConfigKey.WIKI_SETTING, WikiSettingProperties.class))
				.orElse(new WikiSettingProperties()));
	}

	public void refreshSystemSetting() {
		SystemConfigHolder.setSystemSetting(Optional.ofNullable(this.getConfigAs(SystemConfigKey.SYSTEM_SETTING, SystemSettingProperties.class))
				.orElse(new SystemSettingProperties()));
	}

	public void refreshAiSetting() {
		// All ten AI secrets are decrypted before the holder gets the object, matching what
		// loadSystemOptions does at startup.
		AiSettingProperties config = Optional.ofNullable(this.getConfigAs(SystemConfigKey.AI_SETTING, AiSettingProperties.class))
				.orElse(new AiSettingProperties());
		config.setChatFangZhouApiKey(SecurityUtil.decrypt(config.getChatFangZhouApiKey(), false));
		config.setChatBaiLianApiKey(SecurityUtil.decrypt(config.getChatBaiLianApiKey(), false));
		config.setChatQianFanSecretKey(SecurityUtil.decrypt(config.getChatQianFanSecretKey(), false));
		config.setChatOpenaiApiSecret(SecurityUtil.decrypt(config.getChatOpenaiApiSecret(), false));
		config.setVectorFangZhouApiKey(SecurityUtil.decrypt(config.getVectorFangZhouApiKey(), false));
		config.setVectorBaiLianApiKey(SecurityUtil.decrypt(config.getVectorBaiLianApiKey(), false));
		config.setVectorQianFanSecretKey(SecurityUtil.decrypt(config.getVectorQianFanSecretKey(), false));
		config.setVectorOpenaiApiSecret(SecurityUtil.decrypt(config.getVectorOpenaiApiSecret(), false));
		config.setRerankQianFanSecretKey(SecurityUtil.decrypt(config.getRerankQianFanSecretKey(), false));
		config.setRerankBaiLianApiKey(SecurityUtil.decrypt(config.getRerankBaiLianApiKey(), false));
		SystemConfigHolder.setAiSetting(config);
	}

	public void refreshRegisterConfig() {
		// Missing or unparsable rows reset the holder section to a fresh default.
		SystemConfigHolder.setRegisterConfig(Optional.ofNullable(this.getConfigAs(SystemConfigKey.SYSTEM_REGISTER_CONFIG, RegisterConfigProperties.class))
				.orElse(new RegisterConfigProperties()));
	}

	public void refreshAttachMenu() {
		// Same load-or-default step for the attach menu, with no secret fields.
		SystemConfigHolder.setAttachMenu(Optional.ofNullable(this.getConfigAs(SystemConfigKey.ATTACH_MENU_CONFIG, AttachMenuProperties.class))
				.orElse(new AttachMenuProperties()));
	}
	
}
