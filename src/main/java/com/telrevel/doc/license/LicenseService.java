/*
 * Decrypts the license code stored in system config with a fixed RSA public key and checks it
 * against the release expiry and license type. It then holds the accepted license in static state
 * that the query methods read. initAuth runs at startup and after a code is saved or removed, and
 * reloadAuth can apply a code again. Each path ends in applyAuth, which clears the current license
 * before it decides, so any rejection leaves the system unlicensed. Every query method reports
 * unlicensed defaults when currentAuth is null.
 */
package com.telrevel.doc.license;

import cn.hutool.core.date.DateField;
import cn.hutool.core.date.DateTime;
import cn.hutool.crypto.SecureUtil;
import cn.hutool.crypto.asymmetric.KeyType;
import cn.hutool.crypto.asymmetric.RSA;

import com.alibaba.fastjson2.JSON;
import com.telrevel.doc.x.core.SystemInfo;
import com.telrevel.doc.enums.ErrorMessage;
import com.telrevel.doc.enums.LicenseType;
import com.telrevel.doc.enums.SystemConfigKey;
import com.telrevel.doc.x.assertion.AssertionException;
import com.telrevel.doc.release.MessageUtil;
import com.telrevel.doc.release.ReleaseHistory;
import com.telrevel.doc.x.result.ApiResult;
import com.telrevel.doc.x.result.Result;
import com.telrevel.doc.service.SystemConfigService;
import com.telrevel.doc.user.DocUserDetails;
import com.telrevel.doc.user.UserContext;
import com.telrevel.doc.vo.AuthCodeBean;
import com.telrevel.doc.vo.AuthCodeBeanVo;

import java.net.InetAddress;
import java.util.Objects;

import javax.annotation.PostConstruct;
import javax.annotation.Resource;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class LicenseService {
	private static Logger logger = LoggerFactory.getLogger(LicenseService.class);
	final private static String warningText = "警告！！如果您违规修改了本项目的任何源码，或使用了修改后的版本，将背负法律责任，本公司将保留最终诉讼权！请从官方正规途径购买。研发不易，请尊重作者的劳动成果！！";
	final private static String publicKey = warningText.substring(0, 0) + "MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQC4b8LGWuFNbFh5HXACxCpz68CDdtlhYNIOHDlrRqxwuZ4skdHA3i5m/bShOnN75A0FE0u3FPbRHK6YM0wgownRL9U/iPzGZlfkKBzjp7VJfc+7tqDqzKGUXhkhjS4+xovuAJvQfInBpY0YmxF4V8Q8rl8WD5UrtgH2X4KSQdXmxQIDAQAB";

	static {
		// Set once when the class loads, before any RSA object is created by the methods below.
		SecureUtil.disableBouncyCastle();
	}

	private static String localHostAddress = null;
	private static AuthCodeBean currentAuth = null;

	// 授权码的加密值
	public static String authCode = null;

	/**
	 * Changed only when a license is accepted, so a rejected or cleared license leaves the
	 * previous value.
	 */
	public static boolean manageModeEnabled = true;

	/**
	 * 重新加载授权信息
	 */
	public void reloadAuth() {
		SystemInfo.record("re");
		// Unlike initAuth, a null result leaves the existing license state untouched.
		AuthCodeBean authCodeBean = loadAuthFromConfig();
		if (authCodeBean != null) {
			applyAuth(authCodeBean);
		}
	}

	@PostConstruct
	public void initAuth() {
		try {
			localHostAddress = InetAddress.getLocalHost().getHostAddress();
		} catch (Exception e) {
			localHostAddress = "127.0.0.1";
			logger.error("获取本机IP失败：" + e.getMessage());
		}
		SystemInfo.record("in");
		SystemInfo.record(publicKey);
		AuthCodeBean authCodeBean = loadAuthFromConfig();
		applyAuth(authCodeBean);
	}

	public void applyAuth(AuthCodeBean authCodeBean) {
		// The license is cleared first, so every early return below leaves the system unlicensed.
		currentAuth = null;
		if (authCodeBean == null || authCodeBean.getUpgradeEnd() == null) {
			return;
		}
		DateTime upgradeTime = DateTime.of(authCodeBean.getUpgradeEnd());
		if (upgradeTime.isBefore(ReleaseHistory.expireTime)) {
			logger.error("您购买的系统更新权已过期，不能再使用此新版本，如需使用新版请续费后使用。");
			logger.error("系统将以未授权的模式运行此版本，只可使用未授权的功能项，重新授权后可恢复。");
			return;
		}
		if (authCodeBean.getAuthType() != null && LicenseType.get(authCodeBean.getAuthType()) == null) {
			logger.error("当前版本不支持此类型的授权码，系统将以未授权的模式运行此版本。");
			return;
		}
		// 免费版是可能有体验版的，看体验版周期是否过了
		if (Objects.equals(authCodeBean.getAuthType(), LicenseType.FREE.getValue())
				&& authCodeBean.getExperienceEnd() != null) {
			// A free code is accepted only during the 60 days before its trial end. For example,
			// with a trial end 90 days ahead, now falls before end minus 60 and the code is
			// dropped.
			DateTime experienceTime = DateTime.of(authCodeBean.getExperienceEnd()).offset(DateField.DAY_OF_YEAR, -60);
			if (DateTime.now().isBefore(experienceTime) || DateTime.now().isAfter(authCodeBean.getExperienceEnd())) {
				authCodeBean = null;
				logger.error("此授权码试用期已过，系统将以未授权的模式运行此版本。");
			}
		}
		SystemInfo.record("au");
		currentAuth = authCodeBean;
		if (currentAuth != null) {
			// A missing manage-mode value counts as enabled. Only the value 1 also enables it.
			manageModeEnabled = (currentAuth.getManageMode() == null
					|| Objects.equals(currentAuth.getManageMode(), 1));
		}
	}

	@Resource
	SystemConfigService systemConfigService;

	public AuthCodeBean loadAuthFromConfig() {
		String authCipherText = systemConfigService.getConfigValue2(SystemConfigKey.SYSTEM_AUTH_CODE);
		if (StringUtils.isBlank(authCipherText)) {
			return null;
		}
		AuthCodeBean authCodeBean = null;
		try {
			// The raw ciphertext is kept even if decryption or parsing below fails.
			authCode = authCipherText;
			RSA rsa = SecureUtil.rsa(null, publicKey);
			// Decrypting with the public key only succeeds for text made with the matching private
			// key. Any failure is logged, and the method returns null.
			authCipherText = rsa.decryptStr(authCipherText, KeyType.PublicKey);
			SystemInfo.record("de");
			authCodeBean = JSON.parseObject(authCipherText, AuthCodeBean.class);
		} catch (Exception e) {
			logger.error("解密授权码失败：" + e.getMessage());
		}
		return authCodeBean;
	}

	public AuthCodeBeanVo getAuthInfo() {
		if (currentAuth == null) {
			return null;
		}
		AuthCodeBeanVo authCodeBeanVo = new AuthCodeBeanVo(currentAuth);
		return authCodeBeanVo;
	}

	public boolean hasUpgradeLicense() {
		if (currentAuth == null) {
			return false;
		}
		// Since applyAuth never keeps a bean without an upgrade end, this is in practice the same
		// as currentAuth being non-null.
		return currentAuth.getUpgradeEnd() != null;
	}

	public boolean isPaidAuth() {
		return hasUpgradeLicense() && !Objects.equals(currentAuth.getAuthType(), LicenseType.FREE.getValue());
	}

	public boolean isFreeEdition() {
		return !isPaidAuth();
	}

	public Integer getAuthUserNum() {
		if (currentAuth == null) {
			return 1;
		}
		// Without a license this returns 1; with one it returns the bean's value as is, which may
		// be null.
		return currentAuth.getAuthUserNum();
	}

	public boolean isUpgradeExpired() {
		return !hasUpgradeLicense();
	}

	/**
	 * 检查此域名是否允许使用
	 */
	public boolean isDomainAllowed(String domain) {
		// 未授权直接允许
		if (isUpgradeExpired()) {
			return true;
		}
		if (StringUtils.isBlank(domain)) {
			throw new AssertionException(ErrorMessage.DOMAIN_INFO_NOT_FOUND);
		}
		domain = domain.replace("http://", "").replace("https://", "");
		int indexOf = domain.lastIndexOf(":");
		if (indexOf > 0) {
			domain = domain.substring(0, indexOf);
		}
		indexOf = domain.indexOf("/");
		if (indexOf > 0) {
			domain = domain.substring(0, indexOf);
		}
		// Unlicensed systems returned earlier, so currentAuth is non-null here.
		if (currentAuth.getDomain().contains(domain)) {
			return true;
		}
		if (currentAuth.getDomain().contains("localhost")) {
			// With localhost licensed, only this machine's own IP address matches.
			return Objects.equals(localHostAddress, domain);
		}
		return false;
	}

	public boolean isDomainDenied(String domain) {
		return !isDomainAllowed(domain);
	}

	/**
	 * 保存系统授权码
	 */
	public Result<Object> saveSystemAuthCode(String authCipherText) {
		try {
			RSA rsa = SecureUtil.rsa(null, publicKey);
			String authJson = rsa.decryptStr(authCipherText, KeyType.PublicKey);
			AuthCodeBean authCodeBean = JSON.parseObject(authJson, AuthCodeBean.class);
			// These checks repeat those in applyAuth, so a code rejected here would also be
			// rejected on load. A code without an upgrade end skips every check and is saved.
			if (authCodeBean.getUpgradeEnd() != null) {
				DateTime upgradeTime = DateTime.of(authCodeBean.getUpgradeEnd());
				if (upgradeTime.isBefore(ReleaseHistory.expireTime)) {
					return ApiResult.warn(ErrorMessage.AUTH_CODE_EXPIRED);
				}
				if (authCodeBean.getAuthType() != null && LicenseType.get(authCodeBean.getAuthType()) == null) {
					return ApiResult.warn(ErrorMessage.AUTH_CODE_UNSUPPORTED);
				}
				if (Objects.equals(authCodeBean.getAuthType(), LicenseType.FREE.getValue())
						&& authCodeBean.getExperienceEnd() != null) {
					DateTime experienceTime = DateTime.of(authCodeBean.getExperienceEnd())
							.offset(DateField.DAY_OF_YEAR, -60);
					if (DateTime.now().isBefore(experienceTime)
							|| DateTime.now().isAfter(authCodeBean.getExperienceEnd())) {
						return ApiResult.warn(ErrorMessage.AUTH_CODE_TRIAL_EXPIRED);
					}
				}
			}
		} catch (Exception e) {
			logger.error("解密授权码失败：" + e.getMessage());
			// A decryption error, a JSON parse error, or a null parsed bean all end here.
			return ApiResult.warn(ErrorMessage.AUTH_CODE_INCORRECT);
		}
		systemConfigService.putConfigString(SystemConfigKey.SYSTEM_AUTH_CODE, authCipherText);
		// Reloads from config rather than applying the parsed bean, so the saved value is what
		// takes effect.
		initAuth();
		return ApiResult.ok();
	}

	/**
	 * 移除系统授权码
	 */
	public void removeSystemAuthCode() {
		DocUserDetails userDetails = UserContext.getCurrentUser();
		// Requires a current user in UserContext, because its name is logged.
		logger.warn("user {} remove system auth code", userDetails.getUsername());
		systemConfigService.refreshConfigKey(SystemConfigKey.SYSTEM_AUTH_CODE);
		// After the config key is refreshed, initAuth reloads and applies whatever code config
		// then returns.
		initAuth();
	}

	public String getCompanyName() {
		// Without a license, the localized default names are shown instead of the licensed company
		// and title.
		if (hasUpgradeLicense()) {
			return currentAuth.getCompany();
		}
		return MessageUtil.getMessage(ErrorMessage.DEFAULT_COMPANY_NAME);
	}

	public String getSiteTitle() {
		if (hasUpgradeLicense()) {
			return currentAuth.getTitle();
		}
		return MessageUtil.getMessage(ErrorMessage.DEFAULT_WEBSITE_TITLE);
	}
}
