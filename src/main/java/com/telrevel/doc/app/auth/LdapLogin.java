/*
 * Authenticates users against a directory server and copies directory accounts into the local user
 * table. login delegates to authenticate, which reads the current settings from
 * SystemConfigHolder, picks the login attribute with resolveNameAttribute and obtains a template
 * from getTemplate. syncUsers takes the same path but searches every entry. Both flows share one
 * cached template and its key, which are rebuilt only when a connection setting changes.
 * validateConfig builds its own uncached template, so testing new settings does not replace the
 * one in use.
 */
package com.telrevel.doc.app.auth;

import com.telrevel.doc.config2.SsoLoginProperties;
import com.telrevel.doc.config2.SystemConfigHolder;
import com.telrevel.doc.data.repository.manage.entity.UserInfo;
import com.telrevel.doc.enums.ErrorMessage;
import com.telrevel.doc.enums.SystemConfigKey;
import com.telrevel.doc.openapi.param.LdapPerson;
import com.telrevel.doc.service.SystemConfigService;
import com.telrevel.doc.service.UserInfoService;
import com.telrevel.doc.util.SecurityUtil;
import com.telrevel.doc.vo.SsoLoginResult;
import com.telrevel.doc.vo.SsoUserInfo;
import com.telrevel.doc.x.result.ApiResult;

import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import javax.annotation.Resource;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.ldap.core.LdapTemplate;
import org.springframework.ldap.query.LdapQueryBuilder;
import org.springframework.stereotype.Service;

@Service
public class LdapLogin implements LoginHandler {
	private static Logger logger = LoggerFactory.getLogger(LdapLogin.class);
	@Resource
	SystemConfigService systemConfigService;
	@Resource
	UserInfoService userInfoService;
	/**
	 * 缓存Template
	 */
	private LdapTemplate cachedTemplate;
	/**
	 * 缓存Template对应的配置
	 */
	private String cachedConfigKey = null;

	@Override
	public SsoLoginResult login(UserInfo userInfo, String username, String password) {
		// Status 2 is rejected before any directory call and maps to ACCOUNT_BANNED, as in the
		// other handlers; a null userInfo is let through.
		if (userInfo != null && Objects.equals(userInfo.getUserStatus(), 2)) {
			return SsoLoginResult.error(ErrorMessage.ACCOUNT_BANNED);
		}
		try {
			// A wrong password or an unknown name shows up as an exception from the bind rather
			// than as null, so it ends in the catch below with the same generic error.
			LdapPerson person = authenticate(username, password);
			if (person == null) {
				return SsoLoginResult.error();
			}
			SsoUserInfo ssoUserInfo = new SsoUserInfo();
			// Sex is always 1 because the directory entry supplies only the name and mail here.
			ssoUserInfo.setSex(1);
			ssoUserInfo.setEmail(person.getMail());
			// authenticate already substitutes the username when the name attribute is missing;
			// this also covers an attribute that is present but blank.
			ssoUserInfo.setUserName(StringUtils.defaultIfBlank(person.getDisplayName(), username));
			return SsoLoginResult.success(ssoUserInfo);
		} catch (Exception e) {
			logger.error("LDAP登录失败", e);
		}
		return SsoLoginResult.error();
	}

	@Override
	public void logout(String username, HttpServletResponse response) {
	}

	/**
	 * 测试LDAP配置
	 */
	public ApiResult<Object> validateConfig(SsoLoginProperties ssoLoginProperties) {
		// 如果密码没有被更改不为空，将拿数据库的密码
		if (SecurityUtil.isUnRead(ssoLoginProperties.getLdapPassword())) {
			// The stored settings keep the password encrypted, so it is decrypted before use; if
			// no settings are stored, the submitted value is kept as is.
			SsoLoginProperties ssoLogin = systemConfigService.getConfigAs(SystemConfigKey.SSO_LOGIN_CONFIG, SsoLoginProperties.class);
			if (ssoLogin != null) {
				ssoLoginProperties.setLdapPassword(SecurityUtil.decrypt(ssoLogin.getLdapPassword(), false));
			}
		}
		boolean sslAble = ssoLoginProperties.getLdapUrls().startsWith("ldaps");
		SslLdapContextSource contextSource = new SslLdapContextSource(
				ssoLoginProperties.getLdapTrustStore(), ssoLoginProperties.getLdapTrustStorePwd(), sslAble
		);
		contextSource.setUrl(ssoLoginProperties.getLdapUrls());
		contextSource.setBase(ssoLoginProperties.getLdapBase());
		contextSource.setUserDn(ssoLoginProperties.getLdapUsername());
		contextSource.setPassword(ssoLoginProperties.getLdapPassword());
		// The context source is created outside Spring, so afterPropertiesSet has to be called by
		// hand before the source is used.
		contextSource.afterPropertiesSet();
		LdapTemplate ldapTemplate = new LdapTemplate(contextSource);
		ldapTemplate.setIgnorePartialResultException(true);
		try {
			// Looking up the empty name reads the base entry with the configured bind account,
			// which tests URL, base and credentials in one round trip; any failure becomes a
			// warning that carries the exception message.
			ldapTemplate.lookup("");
		} catch (Exception e) {
			logger.error("LDAP配置验证失败", e);
			return ApiResult.warn(ErrorMessage.LDAP_CONFIG_VALIDATION_FAILED, e.getMessage());
		}
		return ApiResult.ok();
	}

	/**
	 * 同步LDAP中的用户
	 */
	public Integer syncUsers() {
		long startTime = System.currentTimeMillis();
		SsoLoginProperties ldapConfig = SystemConfigHolder.getSsoLogin();
		LdapTemplate ldapTemplate = getTemplate(ldapConfig);
		// The login attribute does double duty: the search filter requires it, and its value
		// becomes each user's number.
		String nameFilter = resolveNameAttribute(ldapConfig);
		// 查询总用户数据
		List<Attributes> allUser = ldapTemplate.search(
				LdapQueryBuilder.query().where(nameFilter).isPresent(), new LdapAttributesMapper()
		);
		if (CollectionUtils.isEmpty(allUser)) {
			logger.info("LDAP中没有搜索到用户");
			return 0;
		}
		logger.info("已获取LDAP全部用户，总用户数：{}", allUser.size());
		String nameKey = StringUtils.defaultIfBlank(ldapConfig.getLdapNameKey(), "displayName");
		String mailKey = StringUtils.defaultIfBlank(ldapConfig.getLdapMailKey(), "mail");
		// 转换成内部用户
		List<SsoUserInfo> userInfos = allUser.stream().map(attributes -> {
			// The user name falls back to the user number and the mail falls back to null when the
			// attribute is absent.
			String userNo = getAttributeValue(attributes.get(nameFilter), null);
			SsoUserInfo ssoUserInfo = new SsoUserInfo();
			ssoUserInfo.setUserNo(userNo);
			ssoUserInfo.setUserName(getAttributeValue(attributes.get(nameKey), userNo));
			ssoUserInfo.setEmail(getAttributeValue(attributes.get(mailKey), null));
			return ssoUserInfo;
		}).filter(user -> StringUtils.isNotBlank(user.getUserNo())).collect(Collectors.toList());
		Integer result = 0;
		// 同步到数据库中
		for (SsoUserInfo userInfo : userInfos) {
			// Any user the service already finds for these values is skipped, so only new accounts
			// are inserted and counted. Example: 10 entries, 2 with blank numbers and 5 already
			// known give a result of 3.
			UserInfo user = userInfoService.authenticateUser(userInfo.getUserNo(), userInfo.getEmail(), userInfo.getPhone());
			if (user != null) {
				continue;
			}
			user = new UserInfo();
			user.setUserNo(userInfo.getUserNo());
			user.setEmail(userInfo.getEmail());
			user.setAvatar(userInfo.getAvatarUrl());
			user.setPhone(userInfo.getPhone());
			user.setUserName(userInfo.getUserName());
			// LoginDispatcher checks for the marker password sso and sends such accounts to a
			// sign-on handler instead of PasswordLogin.
			user.setPassword("sso");
			userInfoService.saveUser(user);
			result++;
		}
		long endTime = System.currentTimeMillis();
		logger.info("同步LDAP用户到系统内完成，新增用户数：{}，耗时：{}", result, (endTime - startTime));
		return result;
	}

	private LdapPerson authenticate(final String username, String password) {
		SsoLoginProperties ssoLoginProperties = SystemConfigHolder.getSsoLogin();
		String nameFilter = resolveNameAttribute(ssoLoginProperties);
		LdapTemplate ldapTemplate = getTemplate(ssoLoginProperties);
		// Spring LDAP finds the entry that matches the query, binds as that entry with the given
		// password, and runs the mapper only after the bind succeeds.
		Attributes attributes = (Attributes) ldapTemplate.authenticate(
				LdapQueryBuilder.query().where(nameFilter).is(username), password,
				(ctx, name) -> {
					// The mapper searches again through the bind-account template rather than the
					// user's context. It keeps the first match, or returns null when there is
					// none.
					List<Attributes> all = ldapTemplate.search(
							LdapQueryBuilder.query().where(nameFilter).is(username), new LdapAttributesMapper()
					);
					return all.isEmpty() ? null : all.get(0);
				}
		);
		if (attributes == null) {
			return null;
		}
		LdapPerson ldapPerson = new LdapPerson();
		String nameKey = StringUtils.defaultIfBlank(ssoLoginProperties.getLdapNameKey(), "displayName");
		String mailKey = StringUtils.defaultIfBlank(ssoLoginProperties.getLdapMailKey(), "mail");
		ldapPerson.setDisplayName(getAttributeValue(attributes.get(nameKey), username));
		ldapPerson.setMail(getAttributeValue(attributes.get(mailKey), null));
		return ldapPerson;
	}

	/**
	 * Directory type 2 defaults to sAMAccountName, and any other type or null defaults to uid; a
	 * configured name filter overrides both.
	 */
	private String resolveNameAttribute(SsoLoginProperties ssoLoginProperties) {
		if (Objects.equals(ssoLoginProperties.getLdapType(), 2)) {
			return StringUtils.defaultIfBlank(ssoLoginProperties.getLdapNameFilter(), "sAMAccountName");
		}
		return StringUtils.defaultIfBlank(ssoLoginProperties.getLdapNameFilter(), "uid");
	}

	private LdapTemplate getTemplate(SsoLoginProperties ssoLoginProperties) {
		// A null type becomes an empty string so that it joins into the key as an empty field.
		String ldapType = ssoLoginProperties.getLdapType() == null ? "" : String.valueOf(ssoLoginProperties.getLdapType());
		// 如果值一样的话，就会缓存直接用原来Template
		String key = String.join(";", ssoLoginProperties.getLdapUrls(),
				ssoLoginProperties.getLdapBase(), ssoLoginProperties.getLdapUsername(),
				ssoLoginProperties.getLdapPassword(), ldapType, ssoLoginProperties.getLdapTrustStore(),
				ssoLoginProperties.getLdapTrustStorePwd());
		// A change to the URL, base, bind account, password, type or trust store, for example an
		// edited password, produces a new key and forces a rebuild.
		if (cachedTemplate != null && Objects.equals(cachedConfigKey, key)) {
			return cachedTemplate;
		}
		cachedConfigKey = key;
		boolean sslAble = ssoLoginProperties.getLdapUrls().startsWith("ldaps");
		SslLdapContextSource contextSource = new SslLdapContextSource(
				ssoLoginProperties.getLdapTrustStore(), ssoLoginProperties.getLdapTrustStorePwd(), sslAble
		);
		contextSource.setUrl(ssoLoginProperties.getLdapUrls());
		contextSource.setBase(ssoLoginProperties.getLdapBase());
		contextSource.setUserDn(ssoLoginProperties.getLdapUsername());
		contextSource.setPassword(ssoLoginProperties.getLdapPassword());
		contextSource.afterPropertiesSet();
		cachedTemplate = new LdapTemplate(contextSource);
		cachedTemplate.setIgnorePartialResultException(true);
		return cachedTemplate;
	}

	/**
	 * 可以处理为空的Attribute
	 */
	private String getAttributeValue(Attribute attribute, String defaultValue) {
		try {
			return attribute == null ? defaultValue : String.valueOf(attribute.get());
		} catch (NamingException e) {
			logger.error("获取Attribute失败：{}", attribute, e);
		}
		return defaultValue;
	}
}
