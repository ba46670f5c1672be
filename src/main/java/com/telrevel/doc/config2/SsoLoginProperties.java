/*
 * Holds the login configuration: which login modes are on, a security type code, app credentials
 * for several services, LDAP connection settings and OAuth2 endpoints, all set through plain
 * setters and read through getters. The annotated methods work out answers from those fields and
 * store nothing. The login-mode checks read loginTypes first and fall back to loginType only when
 * the list is null or empty. The service and security checks compare oauth2Service and
 * securityType against fixed values, and createOauth2AuthorizeUrl joins the client id, redirect
 * URI and base authorize URL into one redirect address. equals, hashCode and toString each walk
 * every field through its getter, so a new field has to be added to all three.
 */
package com.telrevel.doc.config2;

import cn.hutool.core.util.IdUtil;
import cn.hutool.core.util.URLUtil;

import com.alibaba.fastjson2.annotation.JSONField;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.apache.commons.collections4.CollectionUtils;

/**
 * 单点登陆相关配置
 */
public class SsoLoginProperties {
	/**
	 * 登陆方式
	 */
	private String loginType;
	/**
	 * 登陆方式列表
	 */
	private List<String> loginTypes;
	/**
	 * 密码强度
	 */
	private Integer passwdStrength;
	/**
	 * 安全方式，2-图片、3-飞书、4-钉钉、5-微信企业
	 */
	private Integer securityType;
	/**
	 * 飞书APPID
	 */
	private String feishuAppId;
	/**
	 * 飞书APP密钥
	 */
	private String feishuAppSecret;
	/**
	 * 钉钉H5应用的AppKey
	 */
	private String dingDingAppKey;
	/**
	 * 钉钉H5应用的AppSecret
	 */
	private String dingDingAppSecret;
	/**
	 * 发送消息机器人编码
	 */
	private String dingDingRobotCode;
	/**
	 * 企业微信CorpId、应用APPID
	 */
	private String wxCorpId;
	/**
	 * 企业微信的密钥
	 */
	private String wxCorpSecret;
	/**
	 * 企业微信的应用agentId
	 */
	private String wxAgentId;
	/**
	 * 登录首页背景图url
	 */
	private String backgroundImgUrl;
	/**
	 * ldap类型
	 */
	private Integer ldapType;
	/**
	 * 集群地址
	 */
	private String ldapUrls;
	/**
	 * 查询的目录信息
	 */
	private String ldapBase;
	/**
	 * 初始化用户名
	 */
	private String ldapUsername;
	/**
	 * 初始化用户密码
	 */
	private String ldapPassword;
	/**
	 * 信任签名存储位置
	 */
	private String ldapTrustStore;
	/**
	 * 信任签名密码
	 */
	private String ldapTrustStorePwd;
	/**
	 * 名称过滤
	 */
	private String ldapNameFilter;
	/**
	 * 登录名称的key
	 */
	private String ldapNameKey;
	/**
	 * 邮箱地址的key
	 */
	private String ldapMailKey;
	/**
	 * oauth2审核服务，service=qywx表示使用企业微信审核
	 */
	private String oauth2Service;
	/**
	 * oauth2的clientId
	 */
	private String oauth2ClientId;
	/**
	 * oauth2的clientSecret
	 */
	private String oauth2ClientSecret;
	/**
	 * OAuth2认证成功后重定向的地址
	 */
	private String oauth2RedirectUri;
	/**
	 * 认证地址
	 */
	private String oauth2AuthorizeUrl;
	/**
	 * 根据code获取accessToken的地址
	 */
	private String oauth2AccessTokenUrl;
	/**
	 * 获取用户信息的地址
	 */
	private String oauth2UserInfoUrl;
	/**
	 * 退出地址
	 */
	private String oauth2LogoutUrl;
	
	/**
	 * Primitive, so unlike the boxed fields it can't be null and starts out false. No method here
	 * reads it except its accessors, equals, hashCode and toString.
	 */
	private boolean oauth2QywxFirst;
	
	/**
	 * Builds the authorization request address from the base authorize URL by appending client_id,
	 * redirect_uri, response_type=code, a random state and, when needed, a default scope.
	 * serialize=false keeps fastjson2 from writing the result out as a property. Each call makes a
	 * new state, so two calls return different strings. This class keeps no copy of the state, so
	 * anything that checks it on return has to take it from the string handed back here.
	 */
	@JSONField(serialize = false)
	public String createOauth2AuthorizeUrl() {
		// Work on a local copy so the stored base URL stays as configured. It must be non-null,
		// because contains is called on it before anything else.
		String oauth2AuthorizeUrl = this.oauth2AuthorizeUrl;
		// A HashMap does not keep insertion order, so the order of the parameters in the query is
		// not fixed and may differ from the order of the put calls.
		Map map = new HashMap<>();
		map.put("client_id", this.oauth2ClientId);
		map.put("redirect_uri", this.oauth2RedirectUri);
		map.put("response_type", "code");
		// A hutool simple UUID, which is a random UUID written without hyphens, is made fresh on
		// every call.
		map.put("state", IdUtil.simpleUUID());
		// The check is a plain substring test on the whole base URL. A base that already carries
		// "scope=openid" keeps that scope and gets no second one, while a base with no scope gets
		// scope=profile.
		if (!oauth2AuthorizeUrl.contains("scope=")) {
			map.put("scope", "profile");
		}
		// The separator depends on whether the base already has a query. A base with no '?' gets
		// '?' followed by the built query, while a base already holding '?a=1' gets '&' followed
		// by it, giving '?a=1&client_id=…'. The map values are encoded in UTF-8 when the query is
		// built.
		oauth2AuthorizeUrl += (oauth2AuthorizeUrl.indexOf("?") > 0 ? "&" : "?") + URLUtil.buildQuery(map, StandardCharsets.UTF_8);
		// The fragment is appended only after the query is complete. Appended any earlier, the
		// parameters after it would become part of the fragment rather than the query.
		if (this.isOauth2ServiceQywx()) {
			oauth2AuthorizeUrl += "#wechat_redirect";
		}
		return oauth2AuthorizeUrl;
	}
	
	/**
	 * True when "ldap" is one of the active login modes.
	 */
	@JSONField(serialize = false)
	public boolean isLdapLogin() {
		// A non-empty loginTypes list overrides loginType entirely. With loginTypes ["http"] and
		// loginType "ldap", this returns false, because only the list is read.
		if (CollectionUtils.isEmpty(loginTypes)) {
			return Objects.equals(this.loginType, "ldap");
		}
		// The match is exact and case-sensitive, so an entry "LDAP" does not count.
		return loginTypes.contains("ldap");
	}
	
	/**
	 * Uses the same list-first rule with the value "oauth2". It can be true together with the
	 * other mode checks when the list holds several modes.
	 */
	@JSONField(serialize = false)
	public boolean isOauth2Login() {
		if (CollectionUtils.isEmpty(loginTypes)) {
			return Objects.equals(this.loginType, "oauth2");
		}
		return loginTypes.contains("oauth2");
	}
	
	/**
	 * Uses the same list-first rule with the value "http". A null or empty list with a null
	 * loginType makes this and the other three mode checks all false.
	 */
	@JSONField(serialize = false)
	public boolean isHttpLogin() {
		if (CollectionUtils.isEmpty(loginTypes)) {
			return Objects.equals(this.loginType, "http");
		}
		return loginTypes.contains("http");
	}
	
	/**
	 * Uses the same list-first rule with the value "website". With loginTypes ["website", "ldap"],
	 * both this and isLdapLogin return true.
	 */
	@JSONField(serialize = false)
	public boolean isWebsiteLogin() {
		if (CollectionUtils.isEmpty(loginTypes)) {
			return Objects.equals(this.loginType, "website");
		}
		return loginTypes.contains("website");
	}
	
	/**
	 * Reads only the list size and never looks at loginType.
	 */
	@JSONField(serialize = false)
	public boolean isSingleLoginType() {
		// CollectionUtils.size treats null as 0, so a null or empty list counts as single. For
		// example, ["ldap"] gives 1 and true, while ["ldap","oauth2"] gives 2 and false.
		return CollectionUtils.size(loginTypes) <= 1;
	}
	
	/**
	 * createOauth2AuthorizeUrl uses this check to decide whether to add the trailing fragment.
	 * Objects.equals tolerates null, so a null oauth2Service makes this and the two checks below
	 * false.
	 */
	@JSONField(serialize = false)
	public boolean isOauth2ServiceQywx() {
		return Objects.equals(this.oauth2Service, "qywx");
	}
	
	/**
	 * Exact, case-sensitive match on "dingding". Only one of the three service checks can be true
	 * at a time, since they compare one field against different values.
	 */
	@JSONField(serialize = false)
	public boolean isOauth2ServiceDingding() {
		return Objects.equals(this.oauth2Service, "dingding");
	}
	
	/**
	 * Exact, case-sensitive match on "feishu".
	 */
	@JSONField(serialize = false)
	public boolean isOauth2ServiceFeishu() {
		return Objects.equals(this.oauth2Service, "feishu");
	}
	
	/**
	 * The int literal is boxed and compared with equals, so a null securityType gives false
	 * instead of throwing. A value outside 2 to 5 makes all four security checks false.
	 */
	@JSONField(serialize = false)
	public boolean isSecurityImage() {
		return Objects.equals(this.securityType, 2);
	}
	
	/**
	 * Same boxed comparison against 3.
	 */
	@JSONField(serialize = false)
	public boolean isSecurityFeishu() {
		return Objects.equals(this.securityType, 3);
	}
	
	/**
	 * Same boxed comparison against 4.
	 */
	@JSONField(serialize = false)
	public boolean isSecurityDingDing() {
		return Objects.equals(this.securityType, 4);
	}
	
	/**
	 * Same boxed comparison against 5. At most one of the four checks is true for a given
	 * securityType.
	 */
	@JSONField(serialize = false)
	public boolean isSecurityWeiXin() {
		return Objects.equals(this.securityType, 5);
	}
	
	public String getLoginType() {
		return this.loginType;
	}
	
	/**
	 * Returns the stored list itself, so changes made through it show up at once in the login-mode
	 * checks and in isSingleLoginType.
	 */
	public List<String> getLoginTypes() {
		return this.loginTypes;
	}
	
	public Integer getPasswdStrength() {
		return this.passwdStrength;
	}
	
	public Integer getSecurityType() {
		return this.securityType;
	}
	
	public String getFeishuAppId() {
		return this.feishuAppId;
	}
	
	public String getFeishuAppSecret() {
		return this.feishuAppSecret;
	}
	
	public String getDingDingAppKey() {
		return this.dingDingAppKey;
	}
	
	public String getDingDingAppSecret() {
		return this.dingDingAppSecret;
	}
	
	public String getDingDingRobotCode() {
		return this.dingDingRobotCode;
	}
	
	public String getWxCorpId() {
		return this.wxCorpId;
	}
	
	public String getWxCorpSecret() {
		return this.wxCorpSecret;
	}
	
	public String getWxAgentId() {
		return this.wxAgentId;
	}
	
	public String getBackgroundImgUrl() {
		return this.backgroundImgUrl;
	}
	
	public Integer getLdapType() {
		return this.ldapType;
	}
	
	public String getLdapUrls() {
		return this.ldapUrls;
	}
	
	public String getLdapBase() {
		return this.ldapBase;
	}
	
	public String getLdapUsername() {
		return this.ldapUsername;
	}
	
	public String getLdapPassword() {
		return this.ldapPassword;
	}
	
	public String getLdapTrustStore() {
		return this.ldapTrustStore;
	}
	
	public String getLdapTrustStorePwd() {
		return this.ldapTrustStorePwd;
	}
	
	public String getLdapNameFilter() {
		return this.ldapNameFilter;
	}
	
	public String getLdapNameKey() {
		return this.ldapNameKey;
	}
	
	public String getLdapMailKey() {
		return this.ldapMailKey;
	}
	
	public String getOauth2Service() {
		return this.oauth2Service;
	}
	
	public String getOauth2ClientId() {
		return this.oauth2ClientId;
	}
	
	public String getOauth2ClientSecret() {
		return this.oauth2ClientSecret;
	}
	
	public String getOauth2RedirectUri() {
		return this.oauth2RedirectUri;
	}
	
	/**
	 * Returns the base URL exactly as configured. The query-carrying address comes only from
	 * createOauth2AuthorizeUrl.
	 */
	public String getOauth2AuthorizeUrl() {
		return this.oauth2AuthorizeUrl;
	}
	
	public String getOauth2AccessTokenUrl() {
		return this.oauth2AccessTokenUrl;
	}
	
	public String getOauth2UserInfoUrl() {
		return this.oauth2UserInfoUrl;
	}
	
	public String getOauth2LogoutUrl() {
		return this.oauth2LogoutUrl;
	}
	
	/**
	 * Unlike the derived is-methods above, this accessor has no serialize=false. fastjson2
	 * therefore treats it as a boolean property and writes oauth2QywxFirst out.
	 */
	public boolean isOauth2QywxFirst() {
		return this.oauth2QywxFirst;
	}
	
	/**
	 * Read only as a fallback, when loginTypes is null or empty.
	 */
	public void setLoginType(String loginType) {
		this.loginType = loginType;
	}
	
	/**
	 * Stores the caller's list as given, with no copy. Any non-empty list makes loginType
	 * irrelevant to the four mode checks.
	 */
	public void setLoginTypes(List<String> loginTypes) {
		this.loginTypes = loginTypes;
	}
	
	public void setPasswdStrength(Integer passwdStrength) {
		this.passwdStrength = passwdStrength;
	}
	
	/**
	 * Only the values 2 to 5 make any of the isSecurity methods true.
	 */
	public void setSecurityType(Integer securityType) {
		this.securityType = securityType;
	}
	
	public void setFeishuAppId(String feishuAppId) {
		this.feishuAppId = feishuAppId;
	}
	
	public void setFeishuAppSecret(String feishuAppSecret) {
		this.feishuAppSecret = feishuAppSecret;
	}
	
	public void setDingDingAppKey(String dingDingAppKey) {
		this.dingDingAppKey = dingDingAppKey;
	}
	
	public void setDingDingAppSecret(String dingDingAppSecret) {
		this.dingDingAppSecret = dingDingAppSecret;
	}
	
	public void setDingDingRobotCode(String dingDingRobotCode) {
		this.dingDingRobotCode = dingDingRobotCode;
	}
	
	public void setWxCorpId(String wxCorpId) {
		this.wxCorpId = wxCorpId;
	}
	
	public void setWxCorpSecret(String wxCorpSecret) {
		this.wxCorpSecret = wxCorpSecret;
	}
	
	public void setWxAgentId(String wxAgentId) {
		this.wxAgentId = wxAgentId;
	}
	
	public void setBackgroundImgUrl(String backgroundImgUrl) {
		this.backgroundImgUrl = backgroundImgUrl;
	}
	
	public void setLdapType(Integer ldapType) {
		this.ldapType = ldapType;
	}
	
	public void setLdapUrls(String ldapUrls) {
		this.ldapUrls = ldapUrls;
	}
	
	public void setLdapBase(String ldapBase) {
		this.ldapBase = ldapBase;
	}
	
	public void setLdapUsername(String ldapUsername) {
		this.ldapUsername = ldapUsername;
	}
	
	public void setLdapPassword(String ldapPassword) {
		this.ldapPassword = ldapPassword;
	}
	
	public void setLdapTrustStore(String ldapTrustStore) {
		this.ldapTrustStore = ldapTrustStore;
	}
	
	public void setLdapTrustStorePwd(String ldapTrustStorePwd) {
		this.ldapTrustStorePwd = ldapTrustStorePwd;
	}
	
	public void setLdapNameFilter(String ldapNameFilter) {
		this.ldapNameFilter = ldapNameFilter;
	}
	
	public void setLdapNameKey(String ldapNameKey) {
		this.ldapNameKey = ldapNameKey;
	}
	
	public void setLdapMailKey(String ldapMailKey) {
		this.ldapMailKey = ldapMailKey;
	}
	
	/**
	 * Only exact "qywx", "dingding" or "feishu" match the service checks. "qywx" also changes the
	 * URL that createOauth2AuthorizeUrl builds.
	 */
	public void setOauth2Service(String oauth2Service) {
		this.oauth2Service = oauth2Service;
	}
	
	public void setOauth2ClientId(String oauth2ClientId) {
		this.oauth2ClientId = oauth2ClientId;
	}
	
	public void setOauth2ClientSecret(String oauth2ClientSecret) {
		this.oauth2ClientSecret = oauth2ClientSecret;
	}
	
	public void setOauth2RedirectUri(String oauth2RedirectUri) {
		this.oauth2RedirectUri = oauth2RedirectUri;
	}
	
	/**
	 * The base may already hold its own query or scope. createOauth2AuthorizeUrl adapts its
	 * separator and skips its default scope to fit.
	 */
	public void setOauth2AuthorizeUrl(String oauth2AuthorizeUrl) {
		this.oauth2AuthorizeUrl = oauth2AuthorizeUrl;
	}
	
	public void setOauth2AccessTokenUrl(String oauth2AccessTokenUrl) {
		this.oauth2AccessTokenUrl = oauth2AccessTokenUrl;
	}
	
	public void setOauth2UserInfoUrl(String oauth2UserInfoUrl) {
		this.oauth2UserInfoUrl = oauth2UserInfoUrl;
	}
	
	public void setOauth2LogoutUrl(String oauth2LogoutUrl) {
		this.oauth2LogoutUrl = oauth2LogoutUrl;
	}
	
	/**
	 * Stored only. Nothing in this class branches on it.
	 */
	public void setOauth2QywxFirst(boolean oauth2QywxFirst) {
		this.oauth2QywxFirst = oauth2QywxFirst;
	}
	
	/**
	 * Compares two instances field by field through their getters and stops at the first
	 * difference. Nulls count as equal only to nulls. A subclass that overrides a getter therefore
	 * changes what is compared.
	 */
	@Override
	public boolean equals(Object o) {
		if (o == this) return true;
		// instanceof rules out null and unrelated types in one step.
		if (!(o instanceof SsoLoginProperties)) return false;
		final SsoLoginProperties other = (SsoLoginProperties) o;
		// Asking the other object's canEqual keeps the result symmetric when a subclass narrows
		// what it will equal.
		if (!other.canEqual((Object) this)) return false;
		// The one primitive field is compared with != before the boxed fields.
		if (this.isOauth2QywxFirst() != other.isOauth2QywxFirst()) return false;
		final Object this$passwdStrength = this.getPasswdStrength();
		final Object other$passwdStrength = other.getPasswdStrength();
		if (this$passwdStrength == null ? other$passwdStrength != null : !this$passwdStrength.equals(other$passwdStrength))
			return false;
		final Object this$securityType = this.getSecurityType();
		final Object other$securityType = other.getSecurityType();
		if (this$securityType == null ? other$securityType != null : !this$securityType.equals(other$securityType))
			return false;
		final Object this$ldapType = this.getLdapType();
		final Object other$ldapType = other.getLdapType();
		if (this$ldapType == null ? other$ldapType != null : !this$ldapType.equals(other$ldapType)) return false;
		final Object this$loginType = this.getLoginType();
		final Object other$loginType = other.getLoginType();
		if (this$loginType == null ? other$loginType != null : !this$loginType.equals(other$loginType)) return false;
		final Object this$loginTypes = this.getLoginTypes();
		final Object other$loginTypes = other.getLoginTypes();
		// List.equals depends on order, so ["ldap","http"] and ["http","ldap"] are not equal even
		// though every mode check answers the same for both.
		if (this$loginTypes == null ? other$loginTypes != null : !this$loginTypes.equals(other$loginTypes))
			return false;
		final Object this$feishuAppId = this.getFeishuAppId();
		final Object other$feishuAppId = other.getFeishuAppId();
		if (this$feishuAppId == null ? other$feishuAppId != null : !this$feishuAppId.equals(other$feishuAppId))
			return false;
		final Object this$feishuAppSecret = this.getFeishuAppSecret();
		final Object other$feishuAppSecret = other.getFeishuAppSecret();
		if (this$feishuAppSecret == null ? other$feishuAppSecret != null : !this$feishuAppSecret.equals(other$feishuAppSecret))
			return false;
		final Object this$dingDingAppKey = this.getDingDingAppKey();
		final Object other$dingDingAppKey = other.getDingDingAppKey();
		if (this$dingDingAppKey == null ? other$dingDingAppKey != null : !this$dingDingAppKey.equals(other$dingDingAppKey))
			return false;
		final Object this$dingDingAppSecret = this.getDingDingAppSecret();
		final Object other$dingDingAppSecret = other.getDingDingAppSecret();
		if (this$dingDingAppSecret == null ? other$dingDingAppSecret != null : !this$dingDingAppSecret.equals(other$dingDingAppSecret))
			return false;
		final Object this$dingDingRobotCode = this.getDingDingRobotCode();
		final Object other$dingDingRobotCode = other.getDingDingRobotCode();
		if (this$dingDingRobotCode == null ? other$dingDingRobotCode != null : !this$dingDingRobotCode.equals(other$dingDingRobotCode))
			return false;
		final Object this$wxCorpId = this.getWxCorpId();
		final Object other$wxCorpId = other.getWxCorpId();
		if (this$wxCorpId == null ? other$wxCorpId != null : !this$wxCorpId.equals(other$wxCorpId)) return false;
		final Object this$wxCorpSecret = this.getWxCorpSecret();
		final Object other$wxCorpSecret = other.getWxCorpSecret();
		if (this$wxCorpSecret == null ? other$wxCorpSecret != null : !this$wxCorpSecret.equals(other$wxCorpSecret))
			return false;
		final Object this$wxAgentId = this.getWxAgentId();
		final Object other$wxAgentId = other.getWxAgentId();
		if (this$wxAgentId == null ? other$wxAgentId != null : !this$wxAgentId.equals(other$wxAgentId)) return false;
		final Object this$backgroundImgUrl = this.getBackgroundImgUrl();
		final Object other$backgroundImgUrl = other.getBackgroundImgUrl();
		if (this$backgroundImgUrl == null ? other$backgroundImgUrl != null : !this$backgroundImgUrl.equals(other$backgroundImgUrl))
			return false;
		final Object this$ldapUrls = this.getLdapUrls();
		final Object other$ldapUrls = other.getLdapUrls();
		if (this$ldapUrls == null ? other$ldapUrls != null : !this$ldapUrls.equals(other$ldapUrls)) return false;
		final Object this$ldapBase = this.getLdapBase();
		final Object other$ldapBase = other.getLdapBase();
		if (this$ldapBase == null ? other$ldapBase != null : !this$ldapBase.equals(other$ldapBase)) return false;
		final Object this$ldapUsername = this.getLdapUsername();
		final Object other$ldapUsername = other.getLdapUsername();
		if (this$ldapUsername == null ? other$ldapUsername != null : !this$ldapUsername.equals(other$ldapUsername))
			return false;
		final Object this$ldapPassword = this.getLdapPassword();
		final Object other$ldapPassword = other.getLdapPassword();
		if (this$ldapPassword == null ? other$ldapPassword != null : !this$ldapPassword.equals(other$ldapPassword))
			return false;
		final Object this$ldapTrustStore = this.getLdapTrustStore();
		final Object other$ldapTrustStore = other.getLdapTrustStore();
		if (this$ldapTrustStore == null ? other$ldapTrustStore != null : !this$ldapTrustStore.equals(other$ldapTrustStore))
			return false;
		final Object this$ldapTrustStorePwd = this.getLdapTrustStorePwd();
		final Object other$ldapTrustStorePwd = other.getLdapTrustStorePwd();
		if (this$ldapTrustStorePwd == null ? other$ldapTrustStorePwd != null : !this$ldapTrustStorePwd.equals(other$ldapTrustStorePwd))
			return false;
		final Object this$ldapNameFilter = this.getLdapNameFilter();
		final Object other$ldapNameFilter = other.getLdapNameFilter();
		if (this$ldapNameFilter == null ? other$ldapNameFilter != null : !this$ldapNameFilter.equals(other$ldapNameFilter))
			return false;
		final Object this$ldapNameKey = this.getLdapNameKey();
		final Object other$ldapNameKey = other.getLdapNameKey();
		if (this$ldapNameKey == null ? other$ldapNameKey != null : !this$ldapNameKey.equals(other$ldapNameKey))
			return false;
		final Object this$ldapMailKey = this.getLdapMailKey();
		final Object other$ldapMailKey = other.getLdapMailKey();
		if (this$ldapMailKey == null ? other$ldapMailKey != null : !this$ldapMailKey.equals(other$ldapMailKey))
			return false;
		final Object this$oauth2Service = this.getOauth2Service();
		final Object other$oauth2Service = other.getOauth2Service();
		if (this$oauth2Service == null ? other$oauth2Service != null : !this$oauth2Service.equals(other$oauth2Service))
			return false;
		final Object this$oauth2ClientId = this.getOauth2ClientId();
		final Object other$oauth2ClientId = other.getOauth2ClientId();
		if (this$oauth2ClientId == null ? other$oauth2ClientId != null : !this$oauth2ClientId.equals(other$oauth2ClientId))
			return false;
		final Object this$oauth2ClientSecret = this.getOauth2ClientSecret();
		final Object other$oauth2ClientSecret = other.getOauth2ClientSecret();
		if (this$oauth2ClientSecret == null ? other$oauth2ClientSecret != null : !this$oauth2ClientSecret.equals(other$oauth2ClientSecret))
			return false;
		final Object this$oauth2RedirectUri = this.getOauth2RedirectUri();
		final Object other$oauth2RedirectUri = other.getOauth2RedirectUri();
		if (this$oauth2RedirectUri == null ? other$oauth2RedirectUri != null : !this$oauth2RedirectUri.equals(other$oauth2RedirectUri))
			return false;
		final Object this$oauth2AuthorizeUrl = this.getOauth2AuthorizeUrl();
		final Object other$oauth2AuthorizeUrl = other.getOauth2AuthorizeUrl();
		if (this$oauth2AuthorizeUrl == null ? other$oauth2AuthorizeUrl != null : !this$oauth2AuthorizeUrl.equals(other$oauth2AuthorizeUrl))
			return false;
		final Object this$oauth2AccessTokenUrl = this.getOauth2AccessTokenUrl();
		final Object other$oauth2AccessTokenUrl = other.getOauth2AccessTokenUrl();
		if (this$oauth2AccessTokenUrl == null ? other$oauth2AccessTokenUrl != null : !this$oauth2AccessTokenUrl.equals(other$oauth2AccessTokenUrl))
			return false;
		final Object this$oauth2UserInfoUrl = this.getOauth2UserInfoUrl();
		final Object other$oauth2UserInfoUrl = other.getOauth2UserInfoUrl();
		if (this$oauth2UserInfoUrl == null ? other$oauth2UserInfoUrl != null : !this$oauth2UserInfoUrl.equals(other$oauth2UserInfoUrl))
			return false;
		final Object this$oauth2LogoutUrl = this.getOauth2LogoutUrl();
		final Object other$oauth2LogoutUrl = other.getOauth2LogoutUrl();
		if (this$oauth2LogoutUrl == null ? other$oauth2LogoutUrl != null : !this$oauth2LogoutUrl.equals(other$oauth2LogoutUrl))
			return false;
		// Reached only when all 32 fields match.
		return true;
	}
	
	/**
	 * Lets a subclass that overrides it refuse equality with plain instances. equals calls it on
	 * the other object, not on this one.
	 */
	protected boolean canEqual(Object other) {
		return other instanceof SsoLoginProperties;
	}
	
	/**
	 * Hashes the same fields that equals compares, so equal objects get equal hashes. The int
	 * arithmetic wraps on overflow, which Java defines and equality does not depend on.
	 */
	@Override
	public int hashCode() {
		final int PRIME = 59;
		int result = 1;
		// The boolean adds 79 for true and 97 for false. Starting from 1 with the flag false, this
		// gives 1*59+97 = 156.
		result = result * PRIME + (this.isOauth2QywxFirst() ? 79 : 97);
		final Object $passwdStrength = this.getPasswdStrength();
		// Each null field adds 43 after the multiply. With passwdStrength null, 156 becomes
		// 156*59+43 = 9247, and every later field repeats this step.
		result = result * PRIME + ($passwdStrength == null ? 43 : $passwdStrength.hashCode());
		final Object $securityType = this.getSecurityType();
		result = result * PRIME + ($securityType == null ? 43 : $securityType.hashCode());
		final Object $ldapType = this.getLdapType();
		result = result * PRIME + ($ldapType == null ? 43 : $ldapType.hashCode());
		final Object $loginType = this.getLoginType();
		result = result * PRIME + ($loginType == null ? 43 : $loginType.hashCode());
		final Object $loginTypes = this.getLoginTypes();
		result = result * PRIME + ($loginTypes == null ? 43 : $loginTypes.hashCode());
		final Object $feishuAppId = this.getFeishuAppId();
		result = result * PRIME + ($feishuAppId == null ? 43 : $feishuAppId.hashCode());
		final Object $feishuAppSecret = this.getFeishuAppSecret();
		result = result * PRIME + ($feishuAppSecret == null ? 43 : $feishuAppSecret.hashCode());
		final Object $dingDingAppKey = this.getDingDingAppKey();
		result = result * PRIME + ($dingDingAppKey == null ? 43 : $dingDingAppKey.hashCode());
		final Object $dingDingAppSecret = this.getDingDingAppSecret();
		result = result * PRIME + ($dingDingAppSecret == null ? 43 : $dingDingAppSecret.hashCode());
		final Object $dingDingRobotCode = this.getDingDingRobotCode();
		result = result * PRIME + ($dingDingRobotCode == null ? 43 : $dingDingRobotCode.hashCode());
		final Object $wxCorpId = this.getWxCorpId();
		result = result * PRIME + ($wxCorpId == null ? 43 : $wxCorpId.hashCode());
		final Object $wxCorpSecret = this.getWxCorpSecret();
		result = result * PRIME + ($wxCorpSecret == null ? 43 : $wxCorpSecret.hashCode());
		final Object $wxAgentId = this.getWxAgentId();
		result = result * PRIME + ($wxAgentId == null ? 43 : $wxAgentId.hashCode());
		final Object $backgroundImgUrl = this.getBackgroundImgUrl();
		result = result * PRIME + ($backgroundImgUrl == null ? 43 : $backgroundImgUrl.hashCode());
		final Object $ldapUrls = this.getLdapUrls();
		result = result * PRIME + ($ldapUrls == null ? 43 : $ldapUrls.hashCode());
		final Object $ldapBase = this.getLdapBase();
		result = result * PRIME + ($ldapBase == null ? 43 : $ldapBase.hashCode());
		final Object $ldapUsername = this.getLdapUsername();
		result = result * PRIME + ($ldapUsername == null ? 43 : $ldapUsername.hashCode());
		final Object $ldapPassword = this.getLdapPassword();
		result = result * PRIME + ($ldapPassword == null ? 43 : $ldapPassword.hashCode());
		final Object $ldapTrustStore = this.getLdapTrustStore();
		result = result * PRIME + ($ldapTrustStore == null ? 43 : $ldapTrustStore.hashCode());
		final Object $ldapTrustStorePwd = this.getLdapTrustStorePwd();
		result = result * PRIME + ($ldapTrustStorePwd == null ? 43 : $ldapTrustStorePwd.hashCode());
		final Object $ldapNameFilter = this.getLdapNameFilter();
		result = result * PRIME + ($ldapNameFilter == null ? 43 : $ldapNameFilter.hashCode());
		final Object $ldapNameKey = this.getLdapNameKey();
		result = result * PRIME + ($ldapNameKey == null ? 43 : $ldapNameKey.hashCode());
		final Object $ldapMailKey = this.getLdapMailKey();
		result = result * PRIME + ($ldapMailKey == null ? 43 : $ldapMailKey.hashCode());
		final Object $oauth2Service = this.getOauth2Service();
		result = result * PRIME + ($oauth2Service == null ? 43 : $oauth2Service.hashCode());
		final Object $oauth2ClientId = this.getOauth2ClientId();
		result = result * PRIME + ($oauth2ClientId == null ? 43 : $oauth2ClientId.hashCode());
		final Object $oauth2ClientSecret = this.getOauth2ClientSecret();
		result = result * PRIME + ($oauth2ClientSecret == null ? 43 : $oauth2ClientSecret.hashCode());
		final Object $oauth2RedirectUri = this.getOauth2RedirectUri();
		result = result * PRIME + ($oauth2RedirectUri == null ? 43 : $oauth2RedirectUri.hashCode());
		final Object $oauth2AuthorizeUrl = this.getOauth2AuthorizeUrl();
		result = result * PRIME + ($oauth2AuthorizeUrl == null ? 43 : $oauth2AuthorizeUrl.hashCode());
		final Object $oauth2AccessTokenUrl = this.getOauth2AccessTokenUrl();
		result = result * PRIME + ($oauth2AccessTokenUrl == null ? 43 : $oauth2AccessTokenUrl.hashCode());
		final Object $oauth2UserInfoUrl = this.getOauth2UserInfoUrl();
		result = result * PRIME + ($oauth2UserInfoUrl == null ? 43 : $oauth2UserInfoUrl.hashCode());
		final Object $oauth2LogoutUrl = this.getOauth2LogoutUrl();
		result = result * PRIME + ($oauth2LogoutUrl == null ? 43 : $oauth2LogoutUrl.hashCode());
		// An object whose boxed fields are all null still gets a fixed, repeatable value, because
		// each null adds the same constant.
		return result;
	}
	
	/**
	 * Builds the text from every field, in declaration order, through the getters.
	 */
	@Override
	public String toString() {
		// Plain concatenation prints a null field as "null" and shows the loginTypes list in the
		// list's own toString form.
		return "SsoLoginProperties(loginType=" + this.getLoginType() + ", loginTypes=" + this.getLoginTypes() + ", passwdStrength=" + this.getPasswdStrength() + ", securityType=" + this.getSecurityType() + ", feishuAppId=" + this.getFeishuAppId() + ", feishuAppSecret=" + this.getFeishuAppSecret() + ", dingDingAppKey=" + this.getDingDingAppKey() + ", dingDingAppSecret=" + this.getDingDingAppSecret() + ", dingDingRobotCode=" + this.getDingDingRobotCode() + ", wxCorpId=" + this.getWxCorpId() + ", wxCorpSecret=" + this.getWxCorpSecret() + ", wxAgentId=" + this.getWxAgentId() + ", backgroundImgUrl=" + this.getBackgroundImgUrl() + ", ldapType=" + this.getLdapType() + ", ldapUrls=" + this.getLdapUrls() + ", ldapBase=" + this.getLdapBase() + ", ldapUsername=" + this.getLdapUsername() + ", ldapPassword=" + this.getLdapPassword() + ", ldapTrustStore=" + this.getLdapTrustStore() + ", ldapTrustStorePwd=" + this.getLdapTrustStorePwd() + ", ldapNameFilter=" + this.getLdapNameFilter() + ", ldapNameKey=" + this.getLdapNameKey() + ", ldapMailKey=" + this.getLdapMailKey() + ", oauth2Service=" + this.getOauth2Service() + ", oauth2ClientId=" + this.getOauth2ClientId() + ", oauth2ClientSecret=" + this.getOauth2ClientSecret() + ", oauth2RedirectUri=" + this.getOauth2RedirectUri() + ", oauth2AuthorizeUrl=" + this.getOauth2AuthorizeUrl() + ", oauth2AccessTokenUrl=" + this.getOauth2AccessTokenUrl() + ", oauth2UserInfoUrl=" + this.getOauth2UserInfoUrl() + ", oauth2LogoutUrl=" + this.getOauth2LogoutUrl() + ", oauth2QywxFirst=" + this.isOauth2QywxFirst() + ")";
	}
}
